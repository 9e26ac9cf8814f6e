/*
 * Adapts the UC game SDK to the PlatformCore channel interface: each overridden m* hook first
 * calls its superclass version, then forwards to a private helper that calls
 * UCGameSdk.defaultSdk(). mInit must run first, since it stores the Activity that every later call
 * uses, checks for a repeated launch, initialises the SDK with pull-up data from the launching
 * Intent and registers the receiver field. Results arrive asynchronously through that receiver,
 * which reports initialisation, login, logout and exit outcomes to the platform callback and
 * verifies login sessions with loginToServer. The isUserSwitch and isUCLoginSuccess flags carry
 * state from the login requests to those later events.
 */
package com.dalterio.msdk.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.dalterio.framework.callback.RSCLoginCallback;
import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.api.PlatformCore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:UC渠道接入
 */
public class UCSDK extends PlatformCore {
	/**
	 * Set only in mInit by casting its Context, so mInit must receive an Activity or a
	 * ClassCastException is thrown; every SDK call, UI-thread post and finish() uses it.
	 */
	private Activity mContext;
	private String CCH_name = "UCSDK -->>";
	/**
	 * Set when a login-success event arrives; the next login-failure event is then absorbed once
	 * instead of being reported as a cancel, and the flag is reset to false.
	 */
	private boolean isUCLoginSuccess = false;
	/**
	 * Tells the shared login callbacks whether the pending login came from mUserSwitch (true) or
	 * mUserLogin (false); cleared after the server check succeeds or fails.
	 */
	private boolean isUserSwitch = false;

	/**
	 * True once sdkOnCreate finds FLAG_ACTIVITY_BROUGHT_TO_FRONT on the launching Intent; from
	 * then on the lifecycle helpers only log that they run on a repeated Activity.
	 */
	public boolean mRepeatCreate = false;

	@Override
	public void mInit(Context context) {
		super.mInit(context);
		sendLog(CCH_name + "UC初始化");
		// Must be stored before sdkOnCreate and getPullupInfo, which both read this Activity's
		// Intent.
		mContext = (Activity) context;
		// Finishing the Activity here does not stop the SDK initialisation on the next line.
		sdkOnCreate();
		ucSdkInit(getPullupInfo(mContext.getIntent()));

	}

	@Override
	public void mUserLogin(Context context) {
		super.mUserLogin(context);
		sendLog(CCH_name + "UC登录");
		// Reset so the eventual callback treats the result as a fresh login rather than a switch.
		isUserSwitch = false;
		ucSdkLogin();
	}

	@Override
	public void mUserSwitch(Context context) {
		super.mUserSwitch(context);
		sendLog(CCH_name + "UC切换账号");
		// Same UC login call as mUserLogin; only this flag routes the outcome to the switch
		// callbacks.
		isUserSwitch = true;
		ucSdkLogin();
	}

	@Override
	public void mUserPay(Context context, HashMap<String, String> orderInfo) {
		super.mUserPay(context, orderInfo);
		sendLog(CCH_name + "UC-支付");
		ucSdkPay(orderInfo);
	}

	@Override
	public void mOnDestroy() {
		super.mOnDestroy();
		sendLog(CCH_name + "UC-OnDestroy");
		sdkOnDestroy();
		// Unregistering before nulling stops the SDK from delivering further events to this
		// receiver.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		receiver = null;
	}

	@Override
	public void mRoleCreate(HashMap<String, String> roleInfo) {
		super.mRoleCreate(roleInfo);
		sendLog(CCH_name + "UC创建角色");
		// Role creation data is submitted for every app id except "100038".
		if (!SJoyMSDK.getInstance().getAppConfig(mContext).getApp_id().equals("100038")) {
			ucSdkSubmitExtendData(roleInfo);
		}
	}

	@Override
	public void mRoleEnterGame(HashMap<String, String> roleInfo) {
		super.mRoleEnterGame(roleInfo);
		sendLog(CCH_name + "UC进入游戏");
		// For app id "100195", enter-game data is submitted only when timeCreate is present and
		// not "-1": "" or "-1" skips it, "12345" is sent; all other apps always submit.
		if (SJoyMSDK.getInstance().getAppConfig(mContext).getApp_id().equals("100195")) {
			if (!"-1".equals(roleInfo.get("timeCreate")) && !TextUtils.isEmpty(roleInfo.get("timeCreate"))) {
				ucSdkSubmitExtendData(roleInfo);
			}
		} else {
			ucSdkSubmitExtendData(roleInfo);
		}

	}

	@Override
	public void mRoleUpgrade(HashMap<String, String> roleInfo) {
		super.mRoleUpgrade(roleInfo);
		sendLog(CCH_name + "UC角色升级");
		ucSdkSubmitExtendData(roleInfo);
	}

	@Override
	public void mExitGame(Context context) {
		super.mExitGame(context);
		sendLog(CCH_name + "UC-退出游戏");
		ucSdkExit();
	}

	@Override
	public void mOnStart() {
		super.mOnStart();
		sdkOnStart();
	}

	@Override
	public void mOnRestart() {
		super.mOnRestart();
		sdkOnRestart();
	}

	@Override
	public void mOnResume() {
		super.mOnResume();
		sdkOnResume();
	}

	@Override
	public void mOnPause() {
		super.mOnPause();
		sdkOnPause();
	}

	@Override
	public void mOnStop() {
		super.mOnStop();
		sdkOnStop();
	}

	@Override
	public void mOnNewIntent(Intent data) {
		super.mOnNewIntent(data);
		sdkOnNewIntent();
	}

	@Override
	public void mOnActivityResult(int requestCode, int resultCode, Intent data) {
		super.mOnActivityResult(requestCode, resultCode, data);
		sdkOnActivityResult();
	}

	/**
	 * description:uc sdk的初始化
	 */
	private void ucSdkInit(String pullUpInfo) {
		String cpId = getPlatformConfig().getmAppId();
		String gameId = getPlatformConfig().getGameId();
		String serverId = getPlatformConfig().getExtra1();
		boolean isLand = true;
		// isLand is true only when getGameLand() returns 1; any other value, such as 0 or 2,
		// selects portrait.
		if (getPlatformConfig().getGameLand() == 1) {
			isLand = true;
		} else {
			isLand = false;
		}
		sendLog(CCH_name + "cpId=" + cpId + "|gameId=" + gameId + "|serverId=" + serverId + " |isLand=" + isLand);

		// A non-numeric gameId throws NumberFormatException before initSdk and registration run;
		// it is reported to the platform callback as an init failure.
		try {
			// 创建初始化参数数据结构
			ParamInfo gpi = new ParamInfo();
			// 设置初始化参数
			gpi.setGameId(Integer.parseInt(gameId));
			gpi.setEnablePayHistory(true);
			gpi.setEnableUserChange(false);
			gpi.setOrientation(isLand ? UCOrientation.LANDSCAPE : UCOrientation.PORTRAIT);
			// 创建SDKParams
			SDKParams sdkParams = new SDKParams();
			// 连网模式
			sdkParams.put("debugMode", false);
			// 设置接入参数
			sdkParams.put("gameParams", gpi);
			// May be null when the launching Intent has neither a data string nor a "data" extra.
			sdkParams.put("pullup_info", pullUpInfo);
			// 初始化SDK

			UCGameSdk.defaultSdk().initSdk(mContext, sdkParams);

			// 注册SDKEventReceiver以接收SDK的各种事件通知。
			UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
			getPlatformCallBack().onInitFail(e.toString());
		}
	}

	/**
	 * description:uc登录
	 */
	private void ucSdkLogin() {
		// Posted to the UI thread so login can be requested from any thread; the outcome returns
		// later through receiver, and the two exceptions are reported as a login or switch failure.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					UCGameSdk.defaultSdk().login(mContext, null);
				} catch (AliLackActivityException e) {
					e.printStackTrace();
					handleLoginAndSwitchCallbackFail(isUserSwitch, e.toString());
				} catch (AliNotInitException e) {
					e.printStackTrace();
					handleLoginAndSwitchCallbackFail(isUserSwitch, e.toString());
				}
			}
		});
	}

	/**
	 * description:UC支付
	 */
	private void ucSdkPay(final HashMap<String, String> orderInfo) {
		// orderInfo must not be null, because toString() here would throw before any onPayFail is
		// sent.
		sendLog(CCH_name + "UC支付：CP传递过来的参数" + orderInfo.toString());

		// All five UC pay fields come from a JSON string under this key, e.g.
		// {"cpOrderId":"A1","amount":"6.00","accountId":"u1","signType":"MD5","sign":"s"};
		// getString throws for any missing key, which reports a parse failure and returns.
		String order_cch_data = orderInfo.get("order_cch_data");
		String cpOrderId;
		String amount;
		String accountId;
		String signType;
		String sign;

		if (!TextUtils.isEmpty(order_cch_data)) {
			try {
				JSONObject jsonObject = new JSONObject(order_cch_data);
				cpOrderId = jsonObject.getString("cpOrderId");
				amount = jsonObject.getString("amount");
				accountId = jsonObject.getString("accountId");
				signType = jsonObject.getString("signType");
				sign = jsonObject.getString("sign");
			} catch (JSONException e) {
				e.printStackTrace();
				getPlatformCallBack().onPayFail("渠道支付参数解析失败");
				return;
			}
		} else {
			// Null or empty order_cch_data fails the payment before any SDK call.
			getPlatformCallBack().onPayFail("渠道支付参数获取为空.");
			return;
		}

		SDKParams sdkParams = new SDKParams();
		// 支付金额
		sdkParams.put("amount", amount);
		sdkParams.put("cpOrderId", cpOrderId);
		sdkParams.put("accountId", accountId);
		sdkParams.put("signType", signType);
		sdkParams.put("sign", sign);
		sendLog(CCH_name + "UC提交支付的参数:" + sdkParams.toString());

		// Only these three exceptions become onPayFail; no client-side success is reported, since
		// the order-created event only logs.
		try {
			UCGameSdk.defaultSdk().pay(mContext, sdkParams);
		} catch (IllegalArgumentException e) {
			getPlatformCallBack().onPayFail("UC调用pay方法时，传入参数错误异常处理");
		} catch (AliNotInitException e) {
			e.printStackTrace();
			getPlatformCallBack().onPayFail("UC调用pay方法时，未初始化或正在初始化时，异常处理");
		} catch (AliLackActivityException e) {
			e.printStackTrace();
			getPlatformCallBack().onPayFail("UC调用pay方法时，activity为空，异常处理");
		}
	}

	/**
	 * description:uc退出
	 */
	private void ucSdkExit() {
		// Posted through a main-looper Handler so the exit dialog runs on the main thread; the
		// result comes back as an exit or exit-cancel event.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					UCGameSdk.defaultSdk().exit(mContext, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * description:uc登出
	 */
	private void ucSdkLogout() {
		try {
			// Reached from the logout-failure event; any exception here is ignored.
			UCGameSdk.defaultSdk().logout(mContext, null);
		} catch (Exception e) {
		}
	}

	/**
	 * description:提交uc扩展数据
	 */
	private void ucSdkSubmitExtendData(HashMap<String, String> roleInfo) {
		try {
			sendLog(CCH_name + "UC提交角色：" + roleInfo.toString());
			String roleId = roleInfo.get("roleId");
			String roleLevel = roleInfo.get("roleLevel");
			String roleName = roleInfo.get("roleName");
			String serviceAreaID = roleInfo.get("serverId");
			String serviceAreaName = roleInfo.get("serverName");
			String roleCTime = roleInfo.get("timeCreate");
			// A missing creation time becomes "-1", so Long.parseLong yields -1 instead of
			// throwing.
			if (TextUtils.isEmpty(roleCTime)) {
				roleCTime = "-1";
			}
			// A null or non-numeric roleLevel makes Long.parseLong throw; the catch only logs, and
			// no role data is submitted.
			SDKParams params = new SDKParams();
			// 角色ID
			params.put("roleId", roleId);
			// 角色名称
			params.put("roleName", roleName);
			// 角色等级
			params.put("roleLevel", Long.parseLong(roleLevel));
			// 创建角色时间
			params.put("roleCTime", Long.parseLong(roleCTime));
			// 所在服务器
			params.put("zoneId", serviceAreaID);
			params.put("zoneName", serviceAreaName);
			UCGameSdk.defaultSdk().submitRoleData(mContext, params);
		} catch (Exception e) {
			e.printStackTrace();
			sendLog(CCH_name + "UC提交角色失败");
		}
	}

	/**
	 * description:获取PullupInfo字符串
	 */
	private String getPullupInfo(Intent intent) {
		String pullupInfo;
		// A null Intent gives null; otherwise the data URI string is preferred, and the "data"
		// extra is used only when that string is null or empty.
		if (intent == null){
			pullupInfo = null;
		} else {
			pullupInfo = intent.getDataString();
			if (TextUtils.isEmpty(pullupInfo)){
				pullupInfo  =  intent.getStringExtra("data");
			}
		}

		return pullupInfo;
	}

	/**
	 * 判断绑定窗口是否被重复创建
	 */
	private void sdkOnCreate() {

		// Bitwise test: any Intent carrying this flag marks a repeated launch and finishes the
		// Activity.
		if ((mContext.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			sendLog(CCH_name + "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			mRepeatCreate = true;
			mContext.finish();
		}
	}

	/**
	 * 绑定窗口onStart
	 */
	private void sdkOnStart() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onStart is repeat activity!");
		}
	}

	/**
	 * 绑定窗口onRestart
	 */
	private void sdkOnRestart() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onRestart is repeat activity!");
		}
	}

	/**
	 * 绑定窗口onStop
	 */
	private void sdkOnStop() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onStop is repeat activity!");
		}
	}

	/**
	 * 绑定窗口onNewIntent
	 */
	private void sdkOnNewIntent() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onNewIntent is repeat activity!");
		}
	}

	/**
	 * 绑定窗口onActivityResult
	 */
	private void sdkOnActivityResult() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onActivityResult is repeat activity!");
		}
	}

	private void sdkOnResume() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onResume---->onResume is repeat activity!");
		}
	}

	/**
	 * 绑定窗口onPause
	 */
	private void sdkOnPause() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onPause is repeat activity!");
		}
	}

	/**
	 * 绑定窗口onDestroy
	 */
	private void sdkOnDestroy() {
		if (mRepeatCreate) {
			sendLog(CCH_name + "onDestroy is repeat activity!");
		}
	}

	public SDKEventReceiver receiver = new SDKEventReceiver() {
		@Subscribe(event = 1)
		private void onInitSucc() {
			sendLog(CCH_name + "初始化成功");
			getPlatformCallBack().onInitSuccess();
		}

		@Subscribe(event = 2)
		private void onInitFailed(String data) {
			sendLog(CCH_name + "初始化失败:" + data);
			getPlatformCallBack().onInitFail(data);
		}

		@Subscribe(event = 4)
		private void onLoginSucc(String sid) {
			sendLog(CCH_name + "登录成功");
			// Set before server verification, so it stays true even if loginToServer fails.
			isUCLoginSuccess = true;
			HashMap<String, String> login = new HashMap<>();
			login.put("sid", sid);
			// The UC session id goes to the server as "sid"; only token and uid from the reply are
			// passed on to the game.
			loginToServer(login, new RSCLoginCallback() {
				@Override
				public void onSuccess(Bundle bundle) {
					sendLog(CCH_name + "验证登录成功：uid=" + bundle.getString("uid"));
					Bundle info = new Bundle();
					info.putString("token", bundle.getString("token"));
					info.putString("uid", bundle.getString("uid"));
					//渠道登录和切换账号的回调处理
					handleLoginAndSwitchCallbackBundle(isUserSwitch, info);
					// Cleared after either outcome so a later plain login is not reported as a
					// switch.
					isUserSwitch = false;
				}

				@Override
				public void onFail(String msg) {
					//渠道登录和切换账号的失败回调处理
					handleLoginAndSwitchCallbackFail(isUserSwitch, msg);
					isUserSwitch = false;
				}

			});


		}

		@Subscribe(event = 5)
		private void onLoginFailed(String desc) {
			sendLog(CCH_name + "登录失败:" + desc);
			// For app id "100196" a failed login starts login again instead of reporting, so this
			// repeats until a login succeeds.
			if (SJoyMSDK.getInstance().getAppConfig(mContext).getApp_id().equals("100196")) {
				sendLog(CCH_name + "ylcq");
				ucSdkLogin();
			} else if (isUCLoginSuccess) {
				isUCLoginSuccess = false;
			} else {
				//渠道登录和切换账号的取消回调处理
				handleLoginAndSwitchCallbackCancel(isUserSwitch);
			}
		}

		/**
		 * 订单生成回调，只记录订单信息
		 */
		@Subscribe(event = 7)
		private void onCreateOrderSucc(final OrderInfo orderInfo) {
			// Null order info is ignored; the formatted fields are only logged, never passed to
			// the platform callback.
			if (orderInfo != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
				sb.append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()));
				sb.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
				sb.append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
				sendLog(CCH_name +"UC支付成功：此处为订单生成回调，客户端无支付成功回调，订单是否成功以服务端回调为准: callback orderInfo = " + sb);
			}

		}

		/**
		 * 支付界面关闭回调，只记录订单信息
		 */
		@Subscribe(event = 8)
		private void onPayUserExit(final OrderInfo orderInfo) {
			if (orderInfo != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
				sb.append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()));
				sb.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
				sb.append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
				sendLog(CCH_name +"支付界面关闭: callback orderInfo = " + sb);
			}

		}

		@Subscribe(event = 13)
		private void onLogoutSucc() {
			sendLog(CCH_name + "登出成功");
			getPlatformCallBack().onLogoutSuccess();
		}

		@Subscribe(event = 14)
		private void onLogoutFailed() {
			sendLog(CCH_name + "登出失败");
			// Retries logout; if that also fails, this event may fire again.
			ucSdkLogout();
		}

		@Subscribe(event = 15)
		private void onExit(String desc) {
			sendLog(CCH_name + "退出成功");
			getPlatformCallBack().onExitGameSuccess();
			// Exit success is reported before the stored Activity is finished, and finish() is
			// skipped if it is already finishing.
			if (!mContext.isFinishing()) {
				mContext.finish();
			}
		}

		/**
		 * 退出取消回调，只记录日志
		 */
		@Subscribe(event = 16)
		private void onExitCanceled(String desc) {
			sendLog(CCH_name + "退出取消");
		}

	};

	/**
	 * Last call time of isQuickClick in milliseconds; starting at 0 makes the first call return
	 * false.
	 */
	protected long clickTime = 0;

	/**
	 * 快速点击判断
	 */
	private synchronized boolean isQuickClick() {
		// Calls at 1000 and 1300 ms differ by 300 < 500, so the second returns true; each call
		// overwrites clickTime, so calls 400 ms apart keep returning true.
		long time = System.currentTimeMillis();
		if (time - clickTime < 500) {
			clickTime = time;
			return true;
		}
		clickTime = time;
		return false;

	}



}
