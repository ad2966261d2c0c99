/** Stand-in for Google's C2DM registration service: answers REGISTER/UNREGISTER with the REGISTRATION broadcast to the app. */
package com.google.android.c2dm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class C2DMRegistrationService extends Service {

	private static final String PREFIX = "com.google.android.c2dm.intent.";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent answer = new Intent(PREFIX + "REGISTRATION").setPackage(getPackageName()).addCategory(getPackageName());
		if ((PREFIX + "REGISTER").equals(intent.getAction())) {
			String sender = intent.getStringExtra("sender");
			// Made locally from a hash of sender and package; real C2DM gets it from Google's
			// servers.
			answer.putExtra("registration_id", "reg" + Integer.toHexString((sender + "/" + getPackageName()).hashCode()));
		} else {
			answer.putExtra("unregistered", getPackageName());
		}
		Log.d("C2DM", "answer " + answer.getExtras());
		sendBroadcast(answer);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
