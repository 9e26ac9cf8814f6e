package com.dalterio.msdk.platform.api;

import android.os.Bundle;

/**
 * Description:游戏实现的渠道回调，由 PlatformCore.setPlatformCallBack 传入
 */
public interface PlatformCallBack {
	void onInitSuccess();

	void onInitFail(String msg);

	/**
	 * The Bundle holds the login server's token and uid.
	 */
	void onLoginSuccess(Bundle bundle);

	void onLoginFail(String msg);

	void onLoginCancel();

	/**
	 * The Bundle holds the login server's token and uid.
	 */
	void onSwitchAccountSuccess(Bundle bundle);

	void onSwitchAccountFail(String msg);

	void onSwitchAccountCancel();

	void onPayFail(String msg);

	void onLogoutSuccess();

	void onExitGameSuccess();
}
