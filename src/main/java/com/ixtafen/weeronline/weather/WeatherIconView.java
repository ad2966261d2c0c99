/*
 * Draws one day's weather symbol at a height set by its temperature, with the wind symbol and a
 * score symbol stacked at the bottom. updateView loads and scales the three bitmaps and stores the
 * day and the shared min/max range. The view then narrows its measured width to the symbol width
 * plus padding, onSizeChanged works out the vertical room left after the three bitmaps, and onDraw
 * places the weather symbol within that room, higher for warmer days.
 */
package com.ixtafen.weeronline.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.utils.SymbolLoader;

/**
 * This class draws weather symbol bitmaps on the canvas.
 * 
 */
class WeatherIconView extends ImageView {

    private DayModel mDay;
    private Bitmap   mWeatherBitmap;
    private Bitmap   mWindBitmap;
    private Bitmap   mWeatherScoreBitmap;
    /**
     * Extra pixels added to the weather bitmap's width to form the view's width.
     */
    private int      mPadding        = 10;
    private int      mViewWidth;
    /**
     * Height left after the three bitmaps, over which the weather symbol moves; it stays 0 until a
     * size change happens while all three bitmaps are loaded.
     */
    private int      mViewHeightDelta;
    private int      mViewHeight;
    /**
     * Index 0 is the lowest and index 1 the highest temperature of the range, in whole degrees.
     */
    private int[]    mMinMax;
    private int      mTemperatureDelta;

    public WeatherIconView(Context context) {
        super(context);
    }

    public WeatherIconView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public int getPadding() {
        return mPadding;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (null != mWeatherBitmap) {
            // Once bitmaps are loaded the width becomes mViewWidth, so a 60 px symbol with 10 px
            // padding measures 70 px wide; the height stays as ImageView measured it.
            setMeasuredDimension(getViewWidth(), getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        mViewHeight = h;
        mViewWidth = w;
        if (null != mWeatherBitmap && null != mWindBitmap && null != mWeatherScoreBitmap) {
            mViewHeightDelta = h - mWeatherBitmap.getHeight() - mWindBitmap.getHeight()
                    - mWeatherScoreBitmap.getHeight();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // k is pixels per degree, using integer division. For example, a 120 px delta over a
            // 10 degree range gives k = 12, and 15 degrees with a max of 20 gives y = 60. The day
            // temperature is truncated, so "14.7" counts as 14. A zero range gives k = 0: the
            // symbol sits at the top.
            int k = mTemperatureDelta == 0 ? 0 : mViewHeightDelta / mTemperatureDelta;
            int y = k * (mMinMax[1] - (int)Float.parseFloat(mDay.getTemperature()));
            int x = (mViewWidth - mWeatherBitmap.getWidth()) / 2;
            canvas.drawBitmap(mWeatherBitmap, x, y, null);

            x = (mViewWidth - mWeatherScoreBitmap.getWidth()) / 2;
            // The score bitmap sits flush with the bottom edge, and the wind bitmap is drawn
            // directly above it.
            y = mViewHeight - mWeatherScoreBitmap.getHeight();
            canvas.drawBitmap(mWeatherScoreBitmap, x, y, null);

            x = (mViewWidth - mWindBitmap.getWidth()) / 2;
            y = mViewHeight - mWeatherScoreBitmap.getHeight() - mWindBitmap.getHeight();
            canvas.drawBitmap(mWindBitmap, x, y, null);
        }
        catch (NullPointerException exc) {
            Log.d("WEERONLINE", "WeatherIconView.onDraw(): " + exc.getMessage());
        }
    }

    /**
     * Sets day and temperature values. It also loads bitmaps and allocates memory.
     * 
     * @param day
     * @param TemperatureMinMax
     */
    void updateView(DayModel day, int[] TemperatureMinMax) {
        mDay = day;
        mMinMax = TemperatureMinMax;
        // TemperatureMinMax needs at least two entries; the array reference is kept, so later
        // changes to it show up in the next draw.
        mTemperatureDelta = mMinMax[1] - mMinMax[0];

        WeerOnlineDataStorage db = WeerOnlineDataStorage.getInstance(getContext());
        mWeatherBitmap = db.getSymbol(day.getWeatherSymbolID());
        mWeatherBitmap = SymbolLoader.getScaledBitmap(getContext(), mWeatherBitmap);

        mWindBitmap = db.getSymbol(day.getWindSymbolID());
        mWindBitmap = SymbolLoader.getScaledBitmap(getContext(), mWindBitmap);

        mWeatherScoreBitmap = db.getSymbol(day.getWeatherDigitID());
        mWeatherScoreBitmap = SymbolLoader.getScaledBitmap(getContext(), mWeatherScoreBitmap);
        // onMeasure uses this width until onSizeChanged replaces it with the laid-out width.
        mViewWidth = mWeatherBitmap.getWidth() + mPadding;
    }

}
