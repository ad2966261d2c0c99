package com.ixtafen.androidlib;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixtafen.androidlib.utils.ApplicationInitializer;

/**
 * ActivityGroup of the XS2 Android App Library It centralizes a shared
 * instance.
 * 
 */
public class XS2AndroidLibActivityGroup extends ActivityGroup {

	public static final int TAB_VIEW_REQUEST = 2;
	public static final int TAB_VIEW_OTHER_TAB_OPENED = 3;

	public static final int RESULT_CLOSE_ALL = 4;

	/**
	 * Set in initialize and cleared in onDestroy. Outside that span getInstance returns null.
	 */
	protected static XS2AndroidLibActivityGroup instance;

	protected boolean started = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	protected void initialize() {
		instance = this;
		ApplicationInitializer.init(this, null);
		// started belongs to the instance, so a recreated group launches the splash again.
		if (!started) {
			started = true;
			Intent splashIntent = new Intent(this, SplashActivity.class);
			startActivity(splashIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w("XS2AndLibActivityGroup.onDestroy", "The app is going to be destroyed.");
		instance = null;
		ApplicationInitializer.destroy(this);
	}

	/**
	 * Start activity
	 */
	public void startTabActivity(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		startActivityForResult(intent, TAB_VIEW_REQUEST);
	}

	/**
	 * Start activity with parameters
	 */
	public void startTabActivity(Class<?> clazz, Bundle params) {
		Intent intent = new Intent(this, clazz);
		intent.putExtras(params);
		startActivityForResult(intent, TAB_VIEW_REQUEST);
	}

	/**
	 * Receives the operation result. Finishes this activity unless the result
	 * reports that another tab activity has been opened.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every other result, including RESULT_CANCELED from the back key, finishes the group.
		// Only this request code combined with TAB_VIEW_OTHER_TAB_OPENED keeps it open.
		if (!(requestCode == TAB_VIEW_REQUEST && resultCode == TAB_VIEW_OTHER_TAB_OPENED)) {
			finish();
		}
	}

	/**
	 * @return the INSTANCE
	 */
	public static XS2AndroidLibActivityGroup getInstance() {
		if (instance == null) {
			Log.w("XS2AndLibActivityGroup.getInstance", "instance variable is null.");
		}
		return instance;
	}
}
