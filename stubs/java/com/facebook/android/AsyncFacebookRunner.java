/** Stand-in for the old Facebook SDK's AsyncFacebookRunner: logs each Graph request and answers {"id":...} on a background thread. */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener);
	}

	/**
	 * Unlike the real runner, which sends the request to the Graph API over the network, this stub
	 * sends nothing and always answers a made-up id taken from the current time.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				Log.d("Facebook", httpMethod + " " + graphPath + ": " + parameters);
				listener.onComplete("{\"id\":\"" + System.currentTimeMillis() + "\"}");
			}
		}.start();
	}

	/** Ends the session and reports "true" on a background thread. */
	public void logout(Context context, final RequestListener listener) {
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);
		new Thread() {
			@Override
			public void run() {
				listener.onComplete("true");
			}
		}.start();
	}

	public interface RequestListener {

		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}
}
