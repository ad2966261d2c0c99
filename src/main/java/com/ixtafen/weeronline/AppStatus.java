package com.ixtafen.weeronline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active network. One instance per process, bound to the
 * application context, so it may be asked from the UI and from worker threads.
 */
public class AppStatus {

	private static AppStatus sInstance;
	private final ConnectivityManager mConnectivityManager;

	private AppStatus(Context context) {
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static synchronized AppStatus getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppStatus(context.getApplicationContext());
		}
		return sInstance;
	}

	public boolean isConnected() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
