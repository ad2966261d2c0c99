/** Stand-in for the DoubleClick banner view: draws a plain "Ad" placeholder of the first requested size and reports it loaded. */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdSize mAdSize = AdSize.BANNER;
	private String mAdUnitId;
	private AdListener mAdListener;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		mAdSize = adSizes[0];
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/** Logs the request and tells the listener, from the main looper, that the placeholder loaded. */
	public void loadAd(PublisherAdRequest request) {
		Log.d("PublisherAdView", "loadAd " + mAdUnitId + ": " + request);
		// Unlike the real view, nothing is fetched: onAdLoaded always follows and onAdFailedToLoad
		// is never called.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null) mAdListener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		// Only drops the listener here; the real view also releases its ad.
		mAdListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (mAdSize.getWidth() * density), (int) (mAdSize.getHeight() * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(Color.rgb(255, 204, 102));
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getHeight() / 2f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, mPaint);
	}
}
