package com.dalterio.msdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Description:SDK 入口，持有游戏配置
 */
public class SJoyMSDK {
	private static final SJoyMSDK INSTANCE = new SJoyMSDK();
	private AppConfig appConfig;

	public static SJoyMSDK getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads msdk_config.properties, shipped with the SDK, on the first call; later calls return the
	 * same settings.
	 */
	public synchronized AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			AppConfig config = new AppConfig();
			try (InputStream in = SJoyMSDK.class.getResourceAsStream("/msdk_config.properties")) {
				config.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("msdk_config.properties can not be read", e);
			}
			appConfig = config;
		}
		return appConfig;
	}
}
