package com.valnorex;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to the URL given to execute() and ignores the answer beyond its status.
 */
public class BasicAPIRequest extends AsyncTask<String, Void, Integer> {

	@Override
	protected Integer doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			int status = connection.getResponseCode();
			Log.v("BasicAPIRequest", urls[0] + " answered " + status);
			return status;
		} catch (Exception e) {
			Log.e("BasicAPIRequest", "Error sending " + urls[0], e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
