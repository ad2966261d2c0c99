package com.ixtafen.androidlib.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads images over the network. getImageFromURL blocks, so call it from a worker thread.
 */
public class ImageLoader {

	private static ImageLoader sInstance;
	private final Context mContext;

	private ImageLoader(Context context) {
		mContext = context;
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageLoader(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Returns null when the address can't be read or holds no image.
	 */
	public Drawable getImageFromURL(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("ImageLoader", "getImageFromURL " + url, e);
			return null;
		}
	}
}
