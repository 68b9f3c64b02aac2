/*
 * Stand-in for the push service's library, which can't be had here: only the members that the app
 * calls. enablePush makes a registration id on this device; no notification ever arrives, and the
 * action that an opened one would broadcast is named here for the app's receiver.
 */
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {

	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final PushManager shared = new PushManager();
	private String gcmId;
	private Class<?> intentReceiver;

	public static PushManager shared() {
		return shared;
	}

	public static void enablePush() {
		if (shared.gcmId == null) {
			shared.gcmId = UUID.randomUUID().toString();
		}
	}

	public void setIntentReceiver(Class<?> receiver) {
		intentReceiver = receiver;
	}

	public void setNotificationBuilder(Object builder) {
	}

	public String getGcmId() {
		return gcmId;
	}
}
