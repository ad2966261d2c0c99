/** Stand-in for the old Facebook SDK's Facebook: sign-in through a stand-in sign-in screen gives a fake session, dialogs complete and log what they were given. */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Facebook {

	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private DialogListener mAuthorizeListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** Signs in through the sign-in screen (SignInActivity), whose result the caller hands to authorizeCallback. */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAuthorizeListener = listener;
		activity.startActivityForResult(new Intent(activity, SignInActivity.class).putExtra("client_id", mAppId), activityCode);
	}

	/** Takes the sign-in screen's result: its token for 60 days, or a cancel. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = mAuthorizeListener;
		mAuthorizeListener = null;
		if (listener == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel();
			return;
		}
		mAccessToken = data.getStringExtra("access_token");
		mAccessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		complete(listener, values);
	}

	/** Logs what the dialog was given and completes it with a post id. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.d("Facebook", "dialog " + action + ": " + parameters);
		Bundle values = new Bundle();
		values.putString("post_id", String.valueOf(System.currentTimeMillis()));
		complete(listener, values);
	}

	private static void complete(final DialogListener listener, final Bundle values) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
