/*
 * Loads a bitmap from the URL given as the first argument on a background thread, using
 * AbstractActivity.getScaledBitmap, then passes it to the callback on the main thread, but only
 * when it is not null.
 */
package com.ixtafen.weeronline.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixtafen.weeronline.AbstractActivity;

public class BackgroundMapLoader extends AsyncTask<String, Void, Bitmap> {

	Context mCtx;
	IGenericCallback mCback;

	public BackgroundMapLoader(Context ctx, IGenericCallback cback) {
		mCtx = ctx;
		mCback = cback;
	}

	public interface IGenericCallback {
		void callback(Bitmap result);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		String url = params[0];
		return AbstractActivity.getScaledBitmap(mCtx, url);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			mCback.callback(result);
		}
	};
}
