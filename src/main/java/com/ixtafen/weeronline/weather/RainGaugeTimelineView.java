/*
 * Draws a rain timeline over an image: a time bar bitmap at the selected entry's position, local
 * HH:mm labels under every sixth entry, and a dry message when no entry reports precipitation.
 * Positions use a 24-slot axis that starts 6% in from the left and spans the remaining 94% of the
 * width recorded in onSizeChanged. Only the constructor that takes the entry list supplies data;
 * with the other constructors, onDraw draws just the image.
 */
package com.ixtafen.weeronline.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SmallDayModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class RainGaugeTimelineView extends ImageView {
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	/**
	 * Shared by every instance and created by the first data constructor, so its text size comes
	 * from that context's resources.
	 */
	private static Paint sPaint;
	private ArrayList<SmallDayModel> mDays;
	private int mIndex;
	/**
	 * Static and decoded again by each data constructor, so all instances draw the most recently
	 * decoded bitmap.
	 */
	private static Bitmap timeBar;

	/**
	 * Reads the timestamp as UTC and writes it in the device's current time zone. An unparsable
	 * timestamp gives an empty string, so that label draws as nothing.
	 */
	private static String formatDate(final String date, final String informat,
			final String outformat) {
		String newDate = "";
		try {
			/* We have UTC time originally */
			SimpleDateFormat inFormater = new SimpleDateFormat(informat);

			// Come back from UTC to local time
			inFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date theDate = inFormater.parse(date);
			SimpleDateFormat outFormater = new SimpleDateFormat(outformat);

			TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
			// Set output to local time

			outFormater.setTimeZone(localTimeZone);

			newDate = outFormater.format(theDate);

		} catch (ParseException e) {
			Log.e("WEERONLINE", "formatDate()" + e.getMessage());
		}
		return newDate;
	}

	/**
	 * Entries whose precipitation or class is the literal string "null" are ignored. Any remaining
	 * entry with precipitation other than "0" makes the list wet, and a list with no usable
	 * entries counts as dry.
	 */
	private static boolean isDry(final ArrayList<SmallDayModel> days) {
		boolean dry = true;
		for (SmallDayModel minuteDay : days) {
			// Assuming both values have to have a value (could be 0)
			if (!"null".equals(minuteDay.getPrecipitation())
					&& !"null".equals(minuteDay.getPrecipitationClass())) {
				if (!minuteDay.getPrecipitation().equals("0"))
					dry = false;
			}
		}
		return dry;
	}

	public RainGaugeTimelineView(final Context context) {
		super(context);
	}

	RainGaugeTimelineView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	RainGaugeTimelineView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	public RainGaugeTimelineView(final Context context,
			final ArrayList<SmallDayModel> days, final int index) {
		super(context);
		mDays = days;
		// An index past the end is clamped to the last entry; an empty list gives -1, which onDraw
		// never uses because it skips empty lists.
		if (index >= days.size()) {
			mIndex = days.size() - 1;
		} else {
			mIndex = index;
		}

		if (sPaint == null) {
			sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sPaint.setColor(Color.BLACK);
			sPaint.setStyle(Paint.Style.FILL);
			sPaint.setAntiAlias(true);
			sPaint.setTextAlign(Paint.Align.CENTER);
			sPaint.setTextSize(context.getResources().getDimensionPixelSize(
					R.dimen.rain_forecast_size));
		}
		timeBar = BitmapFactory.decodeResource(getResources(),
				R.drawable.time_bar);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (mDays != null && mDays.size() > 0) {

			// Example: on a 1000 px wide view, index 12 puts the bar's left edge at 60 + 12 × 940
			// / 24 = 530 px.
			int xCoord = (int) (mViewWidth * 0.06 + (double) mIndex
					* mViewWidth * 0.94 / 24);
			canvas.drawBitmap(timeBar, xCoord, 0, null);

			// Draw a time label for every 6th entry, starting at the 4th
			for (int i = 3; i < mDays.size(); i += 6) {
				// Labels fall at entries 3, 9, 15, 21 and so on, centred at two thirds of the
				// height. At 1000 px wide, entry 3 sits at about 177 px.
				xCoord = (int) (mViewWidth * 0.06 + i * (mViewWidth * 0.94 / 24));
				String date = formatDate(mDays.get(i).getDate(),
						"yyyy-MM-dd kk:mm:ss", "HH:mm");
				canvas.drawText(date, xCoord, mViewHeight * 0.66f, sPaint);
			}
			// The dry message names the last entry's local time and is centred horizontally at a
			// third of the height.
			String date = formatDate(mDays.get(mDays.size() - 1).getDate(),
					"yyyy-MM-dd kk:mm:ss", "HH:mm");

			// Check if its dry
			if (isDry(mDays)) {
				canvas.drawText("Tot " + date + " is het droog!", mViewWidth
						/ 2, mViewHeight / 3, sPaint);
			}
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		// Stored for onDraw, which places every element from these two values.
		mViewWidth = w;
		mViewHeight = h;
	}
}
