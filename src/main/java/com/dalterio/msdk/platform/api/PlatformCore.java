/*
 * Base class for channel plug-ins. The game registers one PlatformCallBack, and each plug-in
 * reports results through it. mInit keeps the Context, and getPlatformConfig hands back SJoyMSDK's
 * shared settings. loginToServer checks a channel session against the game's login server. It does
 * the HTTP exchange on a new thread and returns the outcome on the main looper. The
 * handleLoginAndSwitch* methods send a result to either the login or the switch-account method of
 * the game's callback. setPlatformCallBack must come before any handle* call, because those call
 * mPlatformCallBack without a null check.
 */
package com.dalterio.msdk.platform.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalterio.framework.callback.RSCLoginCallback;
import com.dalterio.msdk.AppConfig;
import com.dalterio.msdk.SJoyMSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description:渠道插件的基类。游戏从 Activity 调用各 m* 方法，渠道插件覆盖它们并通过
 * getPlatformCallBack() 把结果交给游戏。
 */
public abstract class PlatformCore {
	private static final String TAG = "MSDK";
	private Context mCoreContext;
	private PlatformCallBack mPlatformCallBack;

	public void setPlatformCallBack(PlatformCallBack callBack) {
		mPlatformCallBack = callBack;
	}

	public PlatformCallBack getPlatformCallBack() {
		return mPlatformCallBack;
	}

	public AppConfig getPlatformConfig() {
		return SJoyMSDK.getInstance().getAppConfig(mCoreContext);
	}

	public void sendLog(String msg) {
		Log.d(TAG, msg);
	}

	public void mInit(Context context) {
		mCoreContext = context;
	}

	public void mUserLogin(Context context) {
	}

	public void mUserSwitch(Context context) {
	}

	public void mUserPay(Context context, HashMap<String, String> orderInfo) {
	}

	public void mOnDestroy() {
	}

	public void mRoleCreate(HashMap<String, String> roleInfo) {
	}

	public void mRoleEnterGame(HashMap<String, String> roleInfo) {
	}

	public void mRoleUpgrade(HashMap<String, String> roleInfo) {
	}

	public void mExitGame(Context context) {
	}

	public void mOnStart() {
	}

	public void mOnRestart() {
	}

	public void mOnResume() {
	}

	public void mOnPause() {
	}

	public void mOnStop() {
	}

	public void mOnNewIntent(Intent data) {
	}

	public void mOnActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Posts params form-encoded to the login server of the settings on a new thread and reads its
	 * JSON reply: code 0 gives onSuccess with token and uid, any other code onFail with its msg,
	 * and a network error onFail with that error. Both run on the main thread.
	 */
	public void loginToServer(final HashMap<String, String> params, final RSCLoginCallback callback) {
		// The URL is read on the calling thread, before the worker thread starts.
		final String loginUrl = getPlatformConfig().getLoginUrl();
		// The Handler is bound to the main looper, so callbacks run on the main thread whichever
		// thread called loginToServer.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable result;
				try {
					// Parsing happens on the worker thread. A reply that is not JSON throws into
					// the catch below and reaches onFail like a network error.
					final JSONObject reply = new JSONObject(post(loginUrl, params));
					result = new Runnable() {
						@Override
						public void run() {
							// A reply without code counts as -1 and so as a refusal.
							if (reply.optInt("code", -1) == 0) {
								Bundle bundle = new Bundle();
								bundle.putString("token", reply.optString("token"));
								bundle.putString("uid", reply.optString("uid"));
								callback.onSuccess(bundle);
							} else {
								// A missing msg gives an empty string.
								callback.onFail(reply.optString("msg"));
							}
						}
					};
				} catch (final Exception e) {
					// The exception is captured so the main thread reports it; the worker thread
					// never calls the callback itself.
					result = new Runnable() {
						@Override
						public void run() {
							callback.onFail(e.toString());
						}
					};
				}
				mainHandler.post(result);
			}
		}).start();
	}

	private static String post(String url, HashMap<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs follow the HashMap's iteration order, and a null value is sent as the text null.
		// Example: {sid="a b"} encodes to sid=a+b.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Each timeout is 10 s. Hitting one throws, and loginToServer turns that into onFail.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// A status of 400 or more reads the error stream instead, so the server's JSON still
			// arrives. Example: the stub server answers an empty sid with 400 and
			// {"code":1,"msg":"sid is empty"}, and the game gets onLoginFail sid is empty.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs even when writing or reading throws, so the connection is always released.
			connection.disconnect();
		}
	}

	/**
	 * isSwitch only chooses which game method receives the same Bundle.
	 */
	public void handleLoginAndSwitchCallbackBundle(boolean isSwitch, Bundle bundle) {
		if (isSwitch) {
			mPlatformCallBack.onSwitchAccountSuccess(bundle);
		} else {
			mPlatformCallBack.onLoginSuccess(bundle);
		}
	}

	public void handleLoginAndSwitchCallbackFail(boolean isSwitch, String msg) {
		if (isSwitch) {
			mPlatformCallBack.onSwitchAccountFail(msg);
		} else {
			mPlatformCallBack.onLoginFail(msg);
		}
	}

	public void handleLoginAndSwitchCallbackCancel(boolean isSwitch) {
		if (isSwitch) {
			mPlatformCallBack.onSwitchAccountCancel();
		} else {
			mPlatformCallBack.onLoginCancel();
		}
	}
}
