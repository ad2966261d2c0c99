/** Stand-in for the INFOnline measurement session: logs each call instead of sending it. */
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

/**
 * Every method only logs; unlike the real library, nothing is measured or sent.
 */
public class IOLSession {

	private static final String TAG = "IOLSession";

	public static void initIOLSession(Context context, String offerIdentifier) {
		Log.d(TAG, "init " + offerIdentifier);
	}

	public static void startSession() {
		Log.d(TAG, "startSession");
	}

	public static void terminateSession() {
		Log.d(TAG, "terminateSession");
	}

	public static void onActivityStart() {
		Log.d(TAG, "onActivityStart");
	}

	public static void onActivityStop() {
		Log.d(TAG, "onActivityStop");
	}

	public static void logEvent(IOLEventType type, String code, String comment) {
		Log.d(TAG, "event " + type + " " + code + " " + comment);
	}

	public static void sendLoggedEvents() {
		Log.d(TAG, "sendLoggedEvents");
	}
}
