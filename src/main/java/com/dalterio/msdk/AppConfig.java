package com.dalterio.msdk;

import java.util.Properties;

/**
 * Description:游戏配置，读自 msdk_config.properties，供 SDK 与渠道插件使用
 */
public class AppConfig extends Properties {

	public String getApp_id() {
		return getProperty("app_id");
	}

	/**
	 * The channel's cp id.
	 */
	public String getmAppId() {
		return getProperty("cp_id");
	}

	public String getGameId() {
		return getProperty("game_id");
	}

	/**
	 * The channel's server id.
	 */
	public String getExtra1() {
		return getProperty("extra1");
	}

	/**
	 * 1 for landscape; any other value is portrait.
	 */
	public int getGameLand() {
		return Integer.parseInt(getProperty("game_land", "0").trim());
	}

	public String getLoginUrl() {
		return getProperty("login_url");
	}
}
