package com.ixtafen.weeronline.measurement;

import android.app.Activity;
import android.util.Log;

import java.util.Hashtable;

/**
 * Wrapper of the app measurement service, which is not rebuilt here: it logs what it is given.
 */
public class TrackingHelper {

	private static final String TAG = "TrackingHelper";
	private static String sActivityName;

	public static void configureAppMeasurement(Activity activity, String rsid, String trackingServer) {
		Log.d(TAG, "configure " + activity.getClass().getSimpleName() + " rsid=" + rsid + " server=" + trackingServer);
	}

	public static void startActivity(Activity activity) {
		sActivityName = activity.getClass().getSimpleName();
		Log.d(TAG, "start " + sActivityName);
	}

	public static void stopActivity() {
		Log.d(TAG, "stop " + sActivityName);
	}

	public static void trackCustomEvents(Hashtable<String, Object> contextData) {
		Log.d(TAG, "events " + contextData);
	}
}
