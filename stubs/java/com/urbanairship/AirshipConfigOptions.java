/*
 * Stand-in for the push service's library, which can't be had here: only the members that the app
 * calls. The push options hold nothing.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
