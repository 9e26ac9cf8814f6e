/*
 * Stand-in for the UC game SDK (a sign-in and billing service that no registry serves). It checks
 * what it is given as the plug-in needs and answers through events, delivered later on the main
 * looper to every registered receiver's method marked @Subscribe with that event's number: 1 init
 * ok, 2 init failed, 4 login ok (a new sid), 5 login failed, 7 order created, 8 pay screen closed,
 * 13 logout ok, 14 logout failed, 15 exit, 16 exit cancelled. No one pays here: a pay creates its
 * order and the pay screen closes. What a person chooses in UC's screens (closing the login,
 * cancelling the exit, a failed logout) is sent with sendEvent.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
	private static final UCGameSdk SDK = new UCGameSdk();
	private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
	private boolean inited;
	private SDKParams roleData;

	public static UCGameSdk defaultSdk() {
		return SDK;
	}

	public void initSdk(Activity activity, SDKParams params) {
		Log.d("UCGameSdk", "init with " + params);
		ParamInfo gameParams = (ParamInfo) params.get("gameParams");
		inited = activity != null && gameParams != null && gameParams.getGameId() > 0;
		if (inited) {
			sendEvent(1);
		} else {
			sendEvent(2, "init needs an Activity and a game id above 0");
		}
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		if (receiver != null && !receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.remove(receiver);
	}

	public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity);
		sendEvent(4, UUID.randomUUID().toString());
	}

	public void pay(Activity activity, SDKParams params) throws IllegalArgumentException, AliNotInitException, AliLackActivityException {
		check(activity);
		String cpOrderId = (String) params.get("cpOrderId");
		float amount;
		try {
			amount = Float.parseFloat(String.valueOf(params.get("amount")));
		} catch (NumberFormatException e) {
			amount = Float.NaN;
		}
		if (TextUtils.isEmpty(cpOrderId) || !(amount > 0) || Float.isInfinite(amount)) {
			throw new IllegalArgumentException("pay needs a cpOrderId and a positive amount");
		}
		OrderInfo order = new OrderInfo(UUID.randomUUID().toString(), amount, 0, "");
		sendEvent(7, order);
		sendEvent(8, order);
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity);
		sendEvent(15, "exit");
	}

	public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity);
		sendEvent(13);
	}

	public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity);
		if (TextUtils.isEmpty((String) params.get("roleId")) || !(params.get("roleLevel") instanceof Long)
				|| !(params.get("roleCTime") instanceof Long)) {
			throw new IllegalArgumentException("role data needs a roleId and numbers for roleLevel and roleCTime");
		}
		roleData = params;
		Log.d("UCGameSdk", "role data kept: " + params);
	}

	/**
	 * The last role data that submitRoleData kept, or null.
	 */
	public SDKParams getRoleData() {
		return roleData;
	}

	/**
	 * Delivers the event later on the main looper to the receivers registered then.
	 */
	public void sendEvent(final int event, final Object... args) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (SDKEventReceiver receiver : receivers) {
					for (Method method : receiver.getClass().getDeclaredMethods()) {
						Subscribe subscribe = method.getAnnotation(Subscribe.class);
						if (subscribe != null && subscribe.event() == event) {
							try {
								method.setAccessible(true);
								method.invoke(receiver, args);
							} catch (Exception e) {
								throw new IllegalStateException("event " + event + " could not be delivered", e);
							}
						}
					}
				}
			}
		});
	}

	private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
		if (!inited) {
			throw new AliNotInitException();
		}
		if (activity == null) {
			throw new AliLackActivityException();
		}
	}
}
