/*
 * Shows a full-screen splash image for about two seconds, then hands over to the first activity.
 * SplashTask sleeps off the UI thread and calls startFirstActivity when it completes. Any user
 * interaction cancels the task and calls startFirstActivity at once. The finishing flag lets the
 * hand-over happen only once when both paths fire.
 */
package com.ixtafen.androidlib;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.ixtafen.androidlib.platform.PlatformFactory;

import xs2.andlib.R;

public class SplashActivity extends Activity {
	protected static final long SPLASH_INTERVAL = 2000;
	protected SplashTask task;
	protected boolean finishing;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	protected void initialize() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		finishing = false;
		ImageView splash = new ImageView(this);
		splash.setBackgroundResource(R.drawable.splash);
		setContentView(splash);
		task = new SplashTask();
		task.execute();
	}

	@Override
	public void onUserInteraction() {
		task.cancel(true);
		startFirstActivity();
	}

	/**
	 * Finish the SplashActivity and call the first activity.
	 */
	protected void startFirstActivity() {
		// Blocks a second call, for example when a tap is followed by the task finishing, or when
		// the user taps several times.
		if (!finishing) {
			finishing = true;
			callFirstActivity();
			finish();
			PlatformFactory.getCurrentPlatform().setFadingAnimationBetweenActivities(this); 
		}
	}

	/**
	 * Starts the first activity of the app.
	 */
	protected void callFirstActivity() {
		// Here it only finishes the activity; subclasses can override it to start their own first
		// screen.
		finish();
	}

	public class SplashTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// This is our splash execution
			try {
				Thread.sleep(SPLASH_INTERVAL);
			} catch (InterruptedException e) {
				// do nothing
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			startFirstActivity();
		}

	}

}
