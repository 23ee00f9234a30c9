// Stand-in for the BugSense crash reporting service (com.bugsense.trace.BugSenseHandler), which no
// registry serves: it sends nothing anywhere and only writes what it is given to the Android log.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	/**
	 * apiKey is ignored, unlike BugSense, which used it to identify the app.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void sendEvent(String event) {
		Log.i(TAG, "event: " + event);
	}

	public static void sendExceptionMessage(String key, String value, Exception e) {
		Log.e(TAG, key + ": " + value, e);
	}
}
