/*
 * Fills a day-forecast list in which row 3 is an advertising banner instead of a day.
 * getItemViewType marks that row, and getViewTypeCount keeps its recycled view apart from the
 * forecast rows. getView either wraps a banner in a fixed-height container or fills a
 * ViewHolder-backed row with the weather symbol, formatted date, rounded temperatures and a
 * recreation score symbol. The day list must already hold a placeholder at index 3, as
 * CategoryFragment.setupStuff inserts, while the score list has no such slot.
 */
package com.ixtafen.weeronline.recreation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.utils.SymbolLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CategoryAdapter extends ArrayAdapter<DayModel> {

	/**
	 * Scores by real day, without the banner slot; when null, no score icons are set.
	 */
	private List<RecreationScoreModel> mRecreationScores;
	private String mRecreationName;
	/**
	 * Must be an Activity, because the banner row casts it to one.
	 */
	private Context mContext;

	/**
	 * Returned by getItemViewType, so both must stay within 0 to getViewTypeCount() - 1 for the
	 * list's view recycling.
	 */
	private final int BANNER = 0;
	private final int FORECAST = 1;

	// Ad listener for notification when the ad loads & fails
	private AdListener mAdListener = new AdListener() {

		@Override
		public void onAdFailedToLoad(int i) {
			Log.e("Ads", "Ad failed: " + i);
			BannersUtil.readLogd("failed", mContext);
		}

		@Override
		public void onAdLoaded() {
			BannersUtil.readLogd("success", mContext);
		}
	};

	/**
	 * Returning false makes the ListView ask isEnabled for each row instead of treating every row
	 * as enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only position 3 is a banner; positions 0 to 2 and 4 onward are forecast rows.
		if(position == 3) {
			return BANNER;
		} else {
			return FORECAST;
		}
	}
	
	static class ViewHolder {
		ImageView mWeatherIcon;
		TextView mTemperature;
		TextView mDate;
		ImageView mWeatherScoreIcon;
	}
	
	/**
	 * Shared across getView calls and reassigned on each forecast row, so it only means something
	 * during the current call.
	 */
	private ViewHolder mHolder;
	/**
	 * This adapter's own, so it keeps only its own screen's context.
	 */
	private LayoutInflater mInflater = null;

	CategoryAdapter(Context context, List<DayModel> days, ArrayList<RecreationScoreModel> recreationScores, String recreationName) {
		super(context, R.layout.category_listitem, days);
		mRecreationScores = recreationScores;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mRecreationName = recreationName;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(getItemViewType(position) == BANNER) {
			// A recycled banner view is reused as it is, since the separate view type keeps
			// forecast rows from ever receiving it.
			if (convertView == null) {

				// When no banner comes back, the slot still gets an empty LinearLayout, so getView
				// never returns null for this row.
				View adView = BannersUtil.getBanner((Activity)mContext, mAdListener, mRecreationName, null, null, null);
				
				if(adView != null) {
					// Create a layout that holds the banner inside the list
					LinearLayout llayout = new LinearLayout(mContext);
					
					// Display the ad in the middle of its container
					llayout.setGravity(Gravity.CENTER);
					
					// Use a Android function to convert a 50dp size to px based on display resolution
					int dip_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
					// List rows need AbsListView.LayoutParams; the 50dp height scales with
					// density, e.g. 100 px at density 2.0.
					llayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dip_height));
					llayout.addView(adView);
					convertView = llayout;
				} else {
					// Create an empty layout when no banner is available
					convertView = new LinearLayout(mContext);
				}
			}
		} else {
			
			try {
				if (convertView == null) {
					mHolder = new ViewHolder();
					
					convertView = mInflater.inflate(R.layout.category_listitem, parent, false);
					mHolder.mWeatherIcon = (ImageView) convertView.findViewById(R.id.weather_icon);
					mHolder.mDate = (TextView) convertView.findViewById(R.id.date);
					mHolder.mTemperature = (TextView) convertView.findViewById(R.id.temperature);
					mHolder.mWeatherScoreIcon = (ImageView) convertView.findViewById(R.id.weather_score_icon);
					
					convertView.setTag(mHolder);
				} else {
					// The tag set at inflation gives back the row's child views without new
					// lookups.
					mHolder = (ViewHolder)convertView.getTag();
				}
										
				DayModel day = getItem(position);
	
				String symbId = day.getWeatherSymbolID();
				SymbolLoader.displaySymbol(getContext(), symbId, mHolder.mWeatherIcon);
	
				// The stored yyyy-MM-dd date is shown as short weekday, day and full month name in
				// the device locale; a parse failure is logged below and leaves the date text
				// unchanged.
				if(AbstractActivity.isValid(day.getDate())) {
					SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date tempDate = myFormat.parse(day.getDate());
					
					SimpleDateFormat newFormat = new SimpleDateFormat("EE dd MMMM", getContext().getResources().getConfiguration().locale);
					String date = newFormat.format(tempDate);
					
					mHolder.mDate.setText(date);
				}
	
				if(AbstractActivity.isValid(day.getMinTemperature()) && AbstractActivity.isValid(day.getMaxTemperature())) {
					// Temperatures arrive as decimal text and are rounded to whole degrees, e.g.
					// "12.6" and "-0.4" give 13 and 0.
					int minTemp = Math.round(Float.parseFloat(day.getMinTemperature()));
					int maxTemp = Math.round(Float.parseFloat(day.getMaxTemperature()));
					String celcius = getContext().getResources().getString(R.string.degree_celcius);
					mHolder.mTemperature.setText(minTemp + celcius + " / " + maxTemp + celcius);
				}
	
				// Recreation weather score
				if(mRecreationScores != null) {
					// Scores hold no banner slot, so the rows after the banner take the score one
					// place back.
					String weatherScore = mRecreationScores.get(position > 3 ? position - 1 : position).getWeatherDigit();
					// For example row 5 reads score 4 and row 2 reads score 2, so the score list
					// needs one entry per real day.
					SymbolLoader.displaySymbol(getContext(), weatherScore, mHolder.mWeatherScoreIcon);
				}
			} catch (ParseException e) {
				Log.e("WEERONLINE", e.getMessage());
			} catch (Exception e) {
				// Any other failure, such as a temperature that does not parse or a score index
				// past the end, is only logged, and the row is returned with whatever was set
				// before it.
				Log.e("WEERONLINE", String.valueOf(e));
			}
		}
		return convertView;
	}

	/**
	 * Scans the days in order and returns the first one whose date string equals the given day's;
	 * a null day, an empty date or no match gives null.
	 */
	DayModel getItem(DayModel day) {
		if(day != null) {
			int count = getCount();
					
			for(int i = 0; i < count; i++) {
				if(!"".equals(day.getDate()) && day.getDate().equals(getItem(i).getDate())) {
					return getItem(i);
				}
			}
		} else {
			return null;
		}
		
		return null;
	}
}
