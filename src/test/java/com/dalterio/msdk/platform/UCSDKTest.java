/*
 * Tests the UC plug-in against the UC stub and the stub login server. Every test gets a fresh
 * Activity and UCSDK from start, with one GameCallBack per test. Outcomes are checked through that
 * callback, the Android log captured by ShadowLog, and the role data the stub keeps. The settings
 * object and the UCGameSdk object are process-wide singletons. Tests change the settings with
 * setProperty, and loadShippedSettings reloads the shipped file before each test. destroy
 * unregisters the plug-in after each test, so no receiver from an earlier test gets later events.
 */
package com.dalterio.msdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.dalterio.msdk.AppConfig;
import com.dalterio.msdk.SJoyMSDK;
import com.sun.net.httpserver.HttpServer;

import gameserver.LoginServer;

import java.net.URI;
import java.util.HashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UCSDKTest {
	/**
	 * Static, so one server serves the whole class, started once and stopped once.
	 */
	private static HttpServer server;
	/**
	 * JUnit creates a new test instance per test, so each test starts with an empty callback.
	 */
	private final UCSDKExample.GameCallBack callBack = new UCSDKExample.GameCallBack();
	/**
	 * The same object in every test. Its receivers and kept role data carry over unless mOnDestroy
	 * and the tests clear them.
	 */
	private final UCGameSdk uc = UCGameSdk.defaultSdk();
	private AppConfig config;
	private Activity activity;
	private UCSDK sdk;

	@BeforeClass
	public static void startLoginServer() throws Exception {
		URI loginUrl = URI.create(SJoyMSDK.getInstance().getAppConfig(null).getLoginUrl());
		server = LoginServer.start(loginUrl.getPort(), loginUrl.getPath());
	}

	@AfterClass
	public static void stopLoginServer() {
		server.stop(0);
	}

	@Before
	public void loadShippedSettings() throws Exception {
		config = SJoyMSDK.getInstance().getAppConfig(null);
		// Reloading into the same object restores each key the file sets, undoing setProperty from
		// an earlier test. A key the file does not set would stay.
		config.load(UCSDKTest.class.getResourceAsStream("/msdk_config.properties"));
	}

	@After
	public void destroy() {
		// sdk is null when no plug-in was started, or when a test has already destroyed its own
		// and cleared it.
		if (sdk != null) {
			sdk.mOnDestroy();
		}
	}

	private void start(Intent intent) {
		// Destroys any earlier plug-in so a second start in one test leaves a single receiver for
		// UC events.
		destroy();
		activity = Robolectric.buildActivity(Activity.class, intent).create().get();
		sdk = new UCSDK();
		sdk.setPlatformCallBack(callBack);
		sdk.mInit(activity);
		// Delivers the init answer. Tests that need a successful init still await it through
		// startInited.
		ShadowLooper.idleMainLooper();
	}

	private void startInited() throws Exception {
		start(new Intent());
		// Fails the test when init sent onInitFail instead.
		assertNotNull(callBack.await("onInitSuccess"));
	}

	/**
	 * Searches every log line captured so far in the current test.
	 */
	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes keys and values alternately; an odd count throws. Example: map("a", "1") gives {a=1}.
	 */
	private static HashMap<String, String> map(String... keysAndValues) {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void initSucceedsWithShippedSettings() throws Exception {
		startInited();
		// The shipped settings are expected to give a landscape init.
		assertTrue(logged("cpId=20001|gameId=654321|serverId=1 |isLand=true"));
	}

	@Test
	public void initFailsWhenUcRefusesGameId() throws Exception {
		// The stub refuses a game id that is not above 0.
		config.setProperty("game_id", "0");
		start(new Intent());
		assertNotNull(callBack.await("onInitFail "));
		sdk.mUserLogin(activity);
		// The stub rejects login before a successful init, and the game is expected to see
		// onLoginFail.
		assertTrue(callBack.await("onLogin").startsWith("onLoginFail"));
		// A game id that is not a number is expected to fail init as well.
		config.setProperty("game_id", "x");
		start(new Intent());
		assertNotNull(callBack.await("onInitFail "));
	}

	@Test
	public void repeatedLaunchSetsFlagAndFinishes() {
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT makes UCSDK treat the launch as a repeat.
		start(new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		assertTrue(sdk.mRepeatCreate);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pullupInfoIsDataStringElseDataExtra() {
		// When the intent has a data URI, that string wins over the data extra.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("game://pullup?from=uc")).putExtra("data", "extra"));
		assertTrue(logged("pullup_info=game://pullup?from=uc"));
		start(new Intent().putExtra("data", "extra"));
		assertTrue(logged("pullup_info=extra"));
	}

	@Test
	public void lifecycleHooksLogOnlyOnRepeatedActivity() {
		for (Intent intent : new Intent[] {new Intent(), new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)}) {
			start(intent);
			sdk.mOnStart();
			sdk.mOnRestart();
			sdk.mOnResume();
			sdk.mOnPause();
			sdk.mOnStop();
			sdk.mOnNewIntent(intent);
			sdk.mOnActivityResult(1, Activity.RESULT_OK, intent);
			// Compares the flag with the log line, so one loop checks both cases. The first pass
			// has no flag and expects no such line, and the second expects it.
			assertEquals(sdk.mRepeatCreate, logged("onStart is repeat activity!"));
			assertEquals(sdk.mRepeatCreate, logged("onActivityResult is repeat activity!"));
		}
	}

	@Test
	public void noEventReachesGameAfterDestroy() throws Exception {
		startInited();
		sdk.mOnDestroy();
		sdk = null;
		// Event 13 is a UC logout, which must not reach a destroyed plug-in's game.
		uc.sendEvent(13);
		ShadowLooper.idleMainLooper();
		assertTrue(callBack.calls.isEmpty());
	}

	@Test
	public void loginGivesServerTokenAndUid() throws Exception {
		startInited();
		sdk.mUserLogin(activity);
		// The uid is 32 hex digits because the stub server strips the dashes from a UUID derived
		// from the sid.
		assertTrue(callBack.await("onLogin").matches("onLoginSuccess token=\\S+ uid=[0-9a-f]{32}"));
	}

	@Test
	public void switchAccountGivesSwitchSuccess() throws Exception {
		startInited();
		sdk.mUserSwitch(activity);
		assertTrue(callBack.await("onSwitchAccount").matches("onSwitchAccountSuccess token=\\S+ uid=[0-9a-f]{32}"));
	}

	@Test
	public void serverRefusalGivesLoginFailWithItsMessage() throws Exception {
		startInited();
		// Event 4 with an empty sid makes the server answer 400 with its message.
		uc.sendEvent(4, "");
		assertEquals("onLoginFail sid is empty", callBack.await("onLogin"));
	}

	@Test
	public void ucLoginFailureCancelsButIsAbsorbedOnceAfterSuccess() throws Exception {
		startInited();
		uc.sendEvent(5, "closed");
		assertEquals("onLoginCancel", callBack.await("onLogin"));
		// UC answers the switch with a sid first: the first failure after it is absorbed, the
		// second cancels the switch before the server's reply arrives.
		sdk.mUserSwitch(activity);
		uc.sendEvent(5, "closed");
		uc.sendEvent(5, "closed");
		assertEquals("onSwitchAccountCancel", callBack.await("onSwitchAccount"));
		// The sid from mUserSwitch reaches the server and its success arrives after the cancel,
		// because the reply comes from the network thread.
		assertTrue(callBack.await("onSwitchAccount").startsWith("onSwitchAccountSuccess"));
		// Both answers were taken, so nothing else reached the game.
		assertTrue(callBack.calls.isEmpty());
	}

	@Test
	public void ucLoginFailureLogsInAgainFor100196() throws Exception {
		// For this app id, a UC login failure is expected to start a new login instead of
		// cancelling.
		config.setProperty("app_id", "100196");
		startInited();
		uc.sendEvent(5, "closed");
		assertTrue(callBack.await("onLogin").startsWith("onLoginSuccess"));
	}

	@Test
	public void logoutReachesGameAndFailedLogoutIsRetried() throws Exception {
		startInited();
		uc.sendEvent(13);
		assertNotNull(callBack.await("onLogoutSuccess"));
		uc.sendEvent(14);
		// A failed logout is also expected to end in onLogoutSuccess.
		assertNotNull(callBack.await("onLogoutSuccess"));
	}

	@Test
	public void payWithGoodOrderDataLogsOrderAndClosedScreen() throws Exception {
		startInited();
		sdk.mUserPay(activity, map("order_cch_data",
				"{\"cpOrderId\":\"A1\",\"amount\":\"6.00\",\"accountId\":\"u1\",\"signType\":\"MD5\",\"sign\":\"s\"}"));
		ShadowLooper.idleMainLooper();
		// The amount is given as "6.00" and logged as the float 6.0.
		assertTrue(logged("订单生成回调") && logged("'orderAmount':'6.0'"));
		assertTrue(logged("支付界面关闭"));
		assertTrue(callBack.calls.isEmpty());
	}

	@Test
	public void payFailsForBadOrderData() throws Exception {
		startInited();
		sdk.mUserPay(activity, map());
		// No order_cch_data at all.
		assertEquals("onPayFail 渠道支付参数获取为空.", callBack.await("onPayFail"));
		sdk.mUserPay(activity, map("order_cch_data", "{\"cpOrderId\":\"A1\",\"amount\":\"6\"}"));
		// JSON without accountId, signType or sign.
		assertEquals("onPayFail 渠道支付参数解析失败", callBack.await("onPayFail"));
		sdk.mUserPay(activity, map("order_cch_data",
				"{\"cpOrderId\":\"A1\",\"amount\":\"0\",\"accountId\":\"u1\",\"signType\":\"MD5\",\"sign\":\"s\"}"));
		// The stub's pay throws IllegalArgumentException for an amount of 0.
		assertEquals("onPayFail UC调用pay方法时，传入参数错误异常处理", callBack.await("onPayFail"));
	}

	@Test
	public void roleDataReachesUcWithNumbers() throws Exception {
		startInited();
		sdk.mRoleUpgrade(map("roleId", "r1", "roleName", "Hero", "roleLevel", "12", "serverId", "s1", "serverName", "S1",
				"timeCreate", ""));
		SDKParams kept = uc.getRoleData();
		assertEquals("r1", kept.get("roleId"));
		assertEquals(12L, kept.get("roleLevel"));
		assertEquals(-1L, kept.get("roleCTime"));
		assertEquals("S1", kept.get("zoneName"));
		sdk.mRoleUpgrade(map("roleId", "r2", "roleLevel", "high"));
		// "high" is not a number, so the submit fails. The stub keeps the earlier role data
		// because it stores data only after its checks pass.
		assertTrue(logged("UC提交角色失败"));
		assertEquals(kept, uc.getRoleData());
	}

	@Test
	public void roleDataSkippedForConfiguredApps() throws Exception {
		startInited();
		config.setProperty("app_id", "100038");
		// Role data is skipped for app id 100038.
		sdk.mRoleCreate(map("roleId", "r3", "roleLevel", "1"));
		config.setProperty("app_id", "100195");
		// For 100195, role data is skipped when timeCreate is -1 or missing (r4 and r5) and
		// submitted when it is given (r6).
		sdk.mRoleEnterGame(map("roleId", "r4", "roleLevel", "1", "timeCreate", "-1"));
		sdk.mRoleEnterGame(map("roleId", "r5", "roleLevel", "1"));
		assertFalse(logged("roleId=r3") || logged("roleId=r4") || logged("roleId=r5"));
		sdk.mRoleEnterGame(map("roleId", "r6", "roleLevel", "1", "timeCreate", "123"));
		assertEquals(123L, uc.getRoleData().get("roleCTime"));
	}

	@Test
	public void exitFinishesActivityAndCancelOnlyLogs() throws Exception {
		startInited();
		// Event 16 is the exit being cancelled in UC's screen. It should only be logged, leaving
		// the game uncalled and the Activity open.
		uc.sendEvent(16, "cancel");
		ShadowLooper.idleMainLooper();
		assertTrue(logged("退出取消"));
		assertTrue(callBack.calls.isEmpty());
		assertFalse(activity.isFinishing());
		sdk.mExitGame(activity);
		assertNotNull(callBack.await("onExitGameSuccess"));
		assertTrue(activity.isFinishing());
	}
}
