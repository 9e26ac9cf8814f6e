package com.dalterio.framework.callback;

import android.os.Bundle;

/**
 * Description:游戏登录服务器验证结果的回调，在主线程调用
 */
public interface RSCLoginCallback {
	/**
	 * The server accepted the session; the Bundle holds its token and uid.
	 */
	void onSuccess(Bundle bundle);

	/**
	 * The server refused the session (its message) or could not be reached (the error).
	 */
	void onFail(String msg);
}
