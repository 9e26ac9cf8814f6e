/*
 * Demonstrates the game's side of UCSDK on Robolectric. It starts the stub login server at the
 * port and path of the configured login_url. It then drives one UCSDK through init, login, account
 * switch, pay, role data, logout events, exit and destroy, printing each call the game receives.
 * Results from the UC stub and from loginToServer are posted to the main looper, so
 * GameCallBack.await pumps that looper. Each step waits for its answer before the next one starts.
 */
package com.dalterio.msdk.platform;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.UCGameSdk;

import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.api.PlatformCallBack;
import com.sun.net.httpserver.HttpServer;

import gameserver.LoginServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Description:示例：游戏一方的工作，在 Robolectric 上依次运行 UCSDK 的每项工作并打印结果。
 * Run with: mvn -B test -Dtest=UCSDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class UCSDKExample {

	/**
	 * The game's callback: prints each call it gets and keeps it until await takes it.
	 */
	public static class GameCallBack implements PlatformCallBack {
		/**
		 * Filled by the callbacks as the idled looper runs them, and emptied by await.
		 */
		public final List<String> calls = new ArrayList<>();

		private void got(String call) {
			System.out.println("game got: " + call);
			calls.add(call);
		}

		/**
		 * Runs the main looper until a call starting with prefix has come, for at most 10 s, and
		 * takes it; null when none came.
		 */
		public String await(String prefix) throws InterruptedException {
			// Allows 500 rounds of 20 ms, about 10 s. The sleep gives loginToServer's thread time
			// to get the server's reply.
			for (int i = 0; i < 500; i++) {
				// Runs the queued UC events and login results, which call got.
				ShadowLooper.idleMainLooper();
				for (String call : calls) {
					if (call.startsWith(prefix)) {
						// Returns right after removing, so the for-each loop never advances over
						// the changed list.
						calls.remove(call);
						return call;
					}
				}
				Thread.sleep(20);
			}
			// run() ignores this null, so a missing answer only leaves its line unprinted.
			return null;
		}

		@Override
		public void onInitSuccess() {
			got("onInitSuccess");
		}

		@Override
		public void onInitFail(String msg) {
			got("onInitFail " + msg);
		}

		@Override
		public void onLoginSuccess(Bundle bundle) {
			got("onLoginSuccess token=" + bundle.getString("token") + " uid=" + bundle.getString("uid"));
		}

		@Override
		public void onLoginFail(String msg) {
			got("onLoginFail " + msg);
		}

		@Override
		public void onLoginCancel() {
			got("onLoginCancel");
		}

		@Override
		public void onSwitchAccountSuccess(Bundle bundle) {
			got("onSwitchAccountSuccess token=" + bundle.getString("token") + " uid=" + bundle.getString("uid"));
		}

		@Override
		public void onSwitchAccountFail(String msg) {
			got("onSwitchAccountFail " + msg);
		}

		@Override
		public void onSwitchAccountCancel() {
			got("onSwitchAccountCancel");
		}

		@Override
		public void onPayFail(String msg) {
			got("onPayFail " + msg);
		}

		@Override
		public void onLogoutSuccess() {
			got("onLogoutSuccess");
		}

		@Override
		public void onExitGameSuccess() {
			got("onExitGameSuccess");
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// A null context works because getAppConfig, as shown, loads the settings from the class
		// path without it.
		URI loginUrl = URI.create(SJoyMSDK.getInstance().getAppConfig(null).getLoginUrl());
		// The server is bound to login_url's own port and path so that loginToServer reaches it.
		HttpServer server = LoginServer.start(loginUrl.getPort(), loginUrl.getPath());
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).create().get();
			UCSDK sdk = new UCSDK();
			GameCallBack callBack = new GameCallBack();
			sdk.setPlatformCallBack(callBack);

			System.out.println("== init");
			sdk.mInit(activity);
			callBack.await("onInit");

			System.out.println("== login");
			sdk.mUserLogin(activity);
			callBack.await("onLogin");

			System.out.println("== switch account");
			sdk.mUserSwitch(activity);
			callBack.await("onSwitchAccount");

			System.out.println("== pay");
			HashMap<String, String> order = new HashMap<>();
			order.put("order_cch_data", "{\"cpOrderId\":\"A1001\",\"amount\":\"6.00\",\"accountId\":\"u1\",\"signType\":\"MD5\",\"sign\":\"0f3c\"}");
			sdk.mUserPay(activity, order);
			// A successful pay gives the game no call, so the looper is only idled, not awaited.
			ShadowLooper.idleMainLooper();

			HashMap<String, String> role = new HashMap<>();
			role.put("roleId", "r1");
			role.put("roleName", "Hero");
			role.put("roleLevel", "1");
			role.put("serverId", "s1");
			role.put("serverName", "Server 1");
			role.put("timeCreate", "1766563200");
			System.out.println("== role create");
			sdk.mRoleCreate(role);
			System.out.println("== role enter game");
			sdk.mRoleEnterGame(role);
			System.out.println("== role upgrade");
			// Raises the level before the upgrade so the printed role data shows 2.
			role.put("roleLevel", "2");
			sdk.mRoleUpgrade(role);
			System.out.println("UC keeps role data: " + UCGameSdk.defaultSdk().getRoleData());

			System.out.println("== logout in UC's screen, then a failed logout");
			// In the stub, event 13 is logout ok and 14 is logout failed.
			UCGameSdk.defaultSdk().sendEvent(13);
			callBack.await("onLogoutSuccess");
			UCGameSdk.defaultSdk().sendEvent(14);
			// A failed logout is expected to be retried. The stub's logout answers with event 13,
			// so onLogoutSuccess is awaited a second time.
			callBack.await("onLogoutSuccess");

			System.out.println("== exit");
			sdk.mExitGame(activity);
			callBack.await("onExitGameSuccess");
			System.out.println("Activity finishing: " + activity.isFinishing());

			System.out.println("== destroy, then a logout in UC's screen");
			sdk.mOnDestroy();
			// After mOnDestroy this event should reach no one, and the printed list should stay
			// empty.
			UCGameSdk.defaultSdk().sendEvent(13);
			ShadowLooper.idleMainLooper();
			System.out.println("calls the game got after destroy: " + callBack.calls);
		} finally {
			// Frees the port even when a step throws.
			server.stop(0);
		}
	}
}
