package com.ixtafen.weeronline.c2dm;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.network.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the push server: {@code <push_base_url>/push-<call>/<token>[/<cityId>/<type>]}, answered by
 * {"status":true,...}. Each call runs on its own thread and then runs its callback there (a null
 * callback is allowed); a failed call sets the callback's mErrorMsg first.
 */
public class Server {
	/** The callback of the registration waiting for the device token (see C2DMDeviceRegistrar). */
	public static GenericCallBack registerCallback;
	private String mBaseUrl;

	public Server(Context context) {
		mBaseUrl = context.getString(R.string.push_base_url);
	}

	/** message is "cityId/type". */
	public void registerPush(String token, String message, GenericCallBack callback) {
		send("push-register", token, message, callback, null);
	}

	/** message is "cityId/type", or "" for all of the token's alarms. */
	public void unregisterPush(String token, String message, GenericCallBack callback) {
		send("push-unregister", token, message, callback, null);
	}

	public void clearPush(String udid, GenericCallBack callback) {
		send("push-clear", udid, "", callback, null);
	}

	/** The callback gets the answer: {"status":true,"content":[{"app_section":"cityId/type","status":"active","id":1}]}. */
	public void getPushNotificationStatus(String key, HttpResponseCallback callback) {
		send("push-status", key, "", null, callback);
	}

	private void send(final String call, final String key, final String message, final GenericCallBack callback, final HttpResponseCallback responseCallback) {
		new Thread() {
			@Override
			public void run() {
				String answer = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + "/" + call + "/" + Uri.encode(key)
							+ (message.equals("") ? "" : "/" + message)).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					if (responseCallback == null) {
						connection.setDoOutput(true);
						connection.getOutputStream().close();
					}
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0;) {
							bytes.write(buffer, 0, n);
						}
						in.close();
						answer = bytes.toString("UTF-8");
					}
				} catch (Exception e) {
					Log.d("WEERONLINE", "Server." + call + ": " + e);
				}
				if (callback != null) {
					if (answer == null || !JsonHelper.isValidPushResponse(answer)) {
						callback.mErrorMsg = answer == null ? "No answer from the push server" : answer;
					}
					callback.run();
				}
				if (responseCallback != null) {
					responseCallback.setResponse(answer != null ? answer : "");
					responseCallback.run();
				}
			}
		}.start();
	}
}
