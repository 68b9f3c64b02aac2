/*
 * Stand-in for the push service's library, which can't be had here: only the members that the app
 * calls. Writes to the Android log.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

	public static void info(String message) {
		Log.i("UAirship", message);
	}
}
