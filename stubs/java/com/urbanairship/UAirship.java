/*
 * Stand-in for the push service's library, which can't be had here: only the members that the app
 * calls. Taking off connects to no service.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {

	public static void takeOff(Application application, AirshipConfigOptions options) {
		Logger.info("takeOff for " + application.getPackageName());
	}
}
