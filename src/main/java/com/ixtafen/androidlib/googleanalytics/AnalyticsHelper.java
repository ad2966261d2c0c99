/*
 * Keeps one process-wide page-view tracker in static state. initializeTrackerInstance starts it
 * for an account, sendTracking records page views through it, and destroyTracking stops it and
 * clears it so a later initialize can start a new one.
 */
package com.ixtafen.androidlib.googleanalytics;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtafen.androidlib.utils.Utils;

public class AnalyticsHelper {

	private static GoogleAnalyticsTracker tracker = null;

	private static Context context;


	public static void initializeTrackerInstance(Context ctx, String analytics_account) {
		// While a tracker exists, later calls are ignored, even with another account or context.
		if(tracker == null && !Utils.isNullOrEmpty(analytics_account)) {
			tracker = GoogleAnalyticsTracker.getInstance();
			context = ctx;
			tracker.start(analytics_account, context);
		}
	}


	/**
	 * Each page view is dispatched immediately; with no tracker started it is dropped.
	 */
	public static void sendTracking(String url) {
		if(tracker != null && !Utils.isNullOrEmpty(url)) {
			tracker.trackPageView(url);
			tracker.dispatch();
		}
	}


	public static void destroyTracking() {
		if(tracker != null) {
			tracker.stop();
			tracker = null;
		}
	}


}
