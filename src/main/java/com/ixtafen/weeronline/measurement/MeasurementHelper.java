/*
 * Wraps the app's analytics calls behind one gate: the IOLSession and TrackingHelper calls run
 * only when isMeasurementEnabled() is true, while Flurry session calls and the map-based logFlurry
 * run for every app. Callers drive the lifecycle through init, startSession/terminateSession and
 * onActivityStart/onActivityStop, and log single events through logFlurry, logIVW and logADMS.
 * logADMS builds its context data from the activity's class name and the city stored in the app's
 * shared preferences.
 */
package com.ixtafen.weeronline.measurement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.ixtafen.weeronline.MyApplication;
import com.ixtafen.weeronline.R;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

import java.util.HashMap;
import java.util.Hashtable;

public class MeasurementHelper {
	
	public static final String IVW_HOMEPAGE_CATEGORY = "fol_wetter_aa_1-1-1-1-2-1-2-21";
	public static final String IVW_OTHER_SITES_CATEGORY = "fol_wetter_aa_1-1-1-2-2-1-2-1";
	private static final String IVW_OFFER_IDENTIFIER = "YOUR_IVW_OFFER_IDENTIFIER";
	
	// Add your own Omniture production values!
	private static final String OMNITURE_TRACKING_RSID = "YOUR_OMNITURE_RSID";
	private static final String OMNITURE_TRACKING_SERVER = "YOUR_TRACKINGSERVER";
	
	// Enable/Disable all measuring
	private static boolean isMeasurementEnabled(){
		// Checked again on every call, so each public method decides separately; only the
		// identifier "Focus" turns measurement on.
		return MyApplication.APP_IDENTIFIER.equals("Focus");
	}
	
	public static void init(Context context){
		if (isMeasurementEnabled()){
			IOLSession.initIOLSession(context, IVW_OFFER_IDENTIFIER);
		}
	}
	
	public static void startSession(Context context) {
		if (isMeasurementEnabled()){
			IOLSession.startSession();
		}
		
		// Outside the gate, so a Flurry session is started for every app identifier.
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
	}

	public static void terminateSession(Context context) {
		if (isMeasurementEnabled()){
			IOLSession.terminateSession();
		}
		
		FlurryAgent.onEndSession(context);
	}

	public static void onActivityStart(Activity activity) {
		if (isMeasurementEnabled()){
			IOLSession.onActivityStart();
			// Configuration is repeated on each activity start, before startActivity, so the
			// report suite and server are set before the activity is tracked.
			TrackingHelper.configureAppMeasurement(activity, OMNITURE_TRACKING_RSID, OMNITURE_TRACKING_SERVER);
			TrackingHelper.startActivity(activity);
		}
	}

	public static void onActivityStop() {
		if (isMeasurementEnabled()){
			IOLSession.onActivityStop();
			TrackingHelper.stopActivity();
		}
	}

	/**
	 * Not gated and with no null check, unlike the single-string overload below.
	 */
	public static void logFlurry(String eventName, HashMap<String, String> map) {
		FlurryAgent.logEvent(eventName, map);
	}

	public static void logIVW(IOLEventType eventType, String category) {
		if (isMeasurementEnabled()){
			// The same category string is passed for both string arguments.
			IOLSession.logEvent(eventType, category, category);
		}
	}

	public static void logADMS(Context context, String category) {
		if (isMeasurementEnabled()){
			// The page name is the context's simple class name, so a PushActivity context gives
			// "PushActivity".
			TrackingHelper.trackCustomEvents(generateContextData(context, category, context.getClass().getSimpleName()));
		}
	}

	public static void logFlurry(String message) {
		// A null message is dropped without logging anything.
		if (message!=null)
			FlurryAgent.logEvent(message);
	}
	
	public static void sendLoggedEvents(){
		if (isMeasurementEnabled()){
			IOLSession.sendLoggedEvents();
		}
	}
	

	
	/**
	 * Hashtable rejects null values, so category and pagename must be non-null or put throws a
	 * NullPointerException.
	 */
	private static Hashtable<String, Object> generateContextData(Context context, String category, String pagename){
		Hashtable<String, Object> contextdata = new Hashtable<String, Object>();
		contextdata.put("fol.event", "event8");
		contextdata.put("fol.pagename", pagename);
		contextdata.put("fol.platform", "FOCUS Online Wetter android App");
		contextdata.put("fol.ressort", "Wetter");
		contextdata.put("fol.ivw", category);
		contextdata.put("fol.city", getCitySelected(context));
		contextdata.put("fol.sysversion", Build.VERSION.RELEASE);
		
		return contextdata;
	}
	
	private static String getCitySelected(Context context) {
		String PREFERENCES_NAME = context.getString(R.string.preferences_name);
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
		// Falls back to "" when no city is stored, so "fol.city" is never null.
		return prefs.getString("CURRENT_CITY", "");
	}

}
