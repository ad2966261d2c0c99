/*
 * Receives push registration and message broadcasts and passes device tokens to the app's own
 * backend through Server. A registration result stores the token in C2DMPrefs and posts it with
 * the saved city and weather condition. An unregistration result sends either a clear request or
 * an unregister request, depending on the "pn_clear" flag. An incoming message becomes a
 * status-bar notification that opens SplashWeerOnline. The send methods need mContext, which is
 * set by the one-argument constructor, onReceive or getPushStatus; while it is null they do
 * nothing.
 */
package com.ixtafen.weeronline.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SplashWeerOnline;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Instances made with the no-argument constructor get a context only once onReceive or
	 * getPushStatus runs.
	 */
	private Context mContext;
	/**
	 * Each method that reads it reassigns it to the "WEERONLINE" preferences first, so it carries
	 * no state between calls.
	 */
	public SharedPreferences prefs;
	
	public C2DMBroadcastReceiver() {
	}
	
	public C2DMBroadcastReceiver(Context context) {
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		// Only the two actions named in string resources are handled; any other action is ignored.
		if (intent.getAction().equals(context.getString(R.string.registration_intent))) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals(context.getString(R.string.receive_intent))) {
			onMessageReceived(context, intent);
		}
	}
	
	public void getPushStatus(Context context, HttpResponseCallback callback) {
		mContext = context;
		Server server = new Server(mContext);
		// Sends the stored token, which is null if the device never registered.
		server.getPushNotificationStatus(C2DMPrefs.getKey(mContext), callback);
	}
	
	void sendRegistrationTo3rdPartyServer(String device_token, GenericCallBack callback) {
		if (mContext != null) {
			Server server = new Server(mContext);
			
			prefs = mContext.getSharedPreferences("WEERONLINE", Context.MODE_PRIVATE);
			String cityID = prefs.getString("pn_city_id", "");
			String weatherCondition = prefs.getString("pn_weather_condition_key", "");
			// With city "123" and condition "rain" this gives "123/rain"; if both are unset, the
			// empty defaults give "/".
			String message = cityID + "/" + weatherCondition;
			server.registerPush(device_token, message, callback);
		}
	}
	
	void sendUnregistrationTo3rdPartyServer(String device_token, GenericCallBack callback) {
		if (mContext != null) {
			// With no stored token, the telephony device ID is sent in its place.
			if (device_token == null) {
				TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				device_token = tManager.getDeviceId();
			}
			Server server = new Server(mContext);
			
			prefs = mContext.getSharedPreferences("WEERONLINE", Context.MODE_PRIVATE);
			String cityID = prefs.getString("pn_un_city_id", "");
			String weatherCondition = prefs.getString("pn_un_weather_condition_key", "");
			String message = "";
			
			// Unlike registration, the message stays empty unless both values are set, so "123"
			// with no condition sends "".
			if (!cityID.equals("") && !weatherCondition.equals("")) message = cityID + "/" + weatherCondition;
		
			server.unregisterPush(device_token, message, callback);
		}
	}
	
	void sendClearTo3rdPartyServer(GenericCallBack callback) {
		if (mContext != null) {
			TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// A clear is keyed by the device ID rather than by the push token.
			String udid = tManager.getDeviceId();
			
			Server server = new Server(mContext);
			server.clearPush(udid, callback);
		}
	}
	
	void sendUnregistrationAllTo3rdPartyServer(String device_token, GenericCallBack callback) {
		if (mContext != null) {
			Server server = new Server(mContext);
			// The empty message distinguishes this from a single-subscription unregister.
			server.unregisterPush(device_token, "", callback);
		}
	}
	
	private void handleRegistration(Context context, Intent intent) {
		String error = intent.getStringExtra("error");
		String unregistration = intent.getStringExtra("unregistered");
		String device_token = intent.getStringExtra("registration_id");
		// Checked in this order: error, then unregistered, then registration_id. An intent
		// carrying none of them does nothing.
		if (error != null) {
			Log.e("C2DM", "Registration failed");
			onError(context, error);
		} else if (unregistration != null) {
			Log.e("C2DM", "C2DM unregistered");
			onUnregistration(context);
		} else if (device_token != null) {
			Log.e("C2DM", "C2DM registered");
			onRegistration(context, device_token);
		}
	}

	/**
	 * Known error strings are only logged, with no retry or state change; unrecognised errors are
	 * not logged at all.
	 */
	private void onError(Context context, String error) {
		if (error.equals(context.getString(R.string.service_not_available))) {
			Log.e("WEERONLINE", error);
		} else if (error.equals(context.getString(R.string.account_missing))) {
			Log.e("WEERONLINE", error);
		} else if (error.equals(context.getString(R.string.authentication_failed))) {
			Log.e("WEERONLINE", error);
		} else if (error.equals(context.getString(R.string.too_many_registrations))) {
			Log.e("WEERONLINE", error);
		} else if (error.equals(context.getString(R.string.invalid_sender))) {
			Log.e("WEERONLINE", error);
		} else if (error.equals(context.getString(R.string.phone_registration_error))) {
			Log.e("WEERONLINE", error);
		}
	}

	
	private void onMessageReceived(Context context, Intent intent) {
		String message =  intent.getExtras().getString("message");
		RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.notificationlayout);
		remoteView.setTextViewText(R.id.text, message);
		
		Intent notificationIntent = new Intent(context, SplashWeerOnline.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.weeronline_icon).setTicker(message)
				.setContentTitle("Weeronline kennisgeving").setContentText(message).setContentIntent(contentIntent).build();
		// Replaces the builder's standard content with the custom layout that shows the message
		// text.
		notification.contentView = remoteView;
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.contentIntent = contentIntent;
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ID is the current time cut to an int, so successive messages usually get distinct
		// IDs instead of replacing one another.
		nm.notify((int)System.currentTimeMillis(), notification);	
	}
	
	
	private void onRegistration(Context context, String device_token) {
		C2DMPrefs.addKey(context, device_token);
		// The callback of the registration that waited for this token (C2DMDeviceRegistrar) gets the server's answer.
		sendRegistrationTo3rdPartyServer(device_token, Server.registerCallback);
		// Cleared after one use, so later token broadcasts post with a null callback.
		Server.registerCallback = null;
	}
	

	private void onUnregistration(Context context) {
		prefs = mContext.getSharedPreferences("WEERONLINE", Context.MODE_PRIVATE);
		// A flag of "yup" selects the clear path; any other value, or none, selects the normal
		// unregister.
		String clear_push = prefs.getString("pn_clear", "nope");

		boolean clear_go = clear_push.equals("yup");

		if (clear_go) {
			SharedPreferences.Editor pref_editor = prefs.edit();
			// Reset before sending, so the next unregistration takes the normal path.
			pref_editor.putString("pn_clear", "nope");
			pref_editor.commit();

			sendClearTo3rdPartyServer(null);
		} else {
			sendUnregistrationTo3rdPartyServer(C2DMPrefs.getKey(context), null);
		}
	}
	
}
