/*
 * List adapter for the 14-day forecast. Position 3 shows an ad banner, matching the placeholder
 * that FortnightListFragment inserts there. Every other position shows a DayModel row with its
 * date, weather icon, rounded minimum and maximum temperatures, precipitation chance, wind icon
 * and score icon. Row views are reused through a ViewHolder stored in each view's tag. The banner
 * is built only when the list passes no view to reuse. Ad load outcomes are reported through
 * BannersUtil.readLogd.
 */
package com.ixtafen.weeronline.weather;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.utils.SymbolLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

class FortnightForecastAdapter extends ArrayAdapter<DayModel>{
	
	
	/**
	 * View type ids must run from 0 to getViewTypeCount() - 1 so the list can recycle rows by
	 * type.
	 */
	private final int BANNER = 0;
	private final int FORECAST = 1;

	/**
	 * This adapter's own, so it keeps only its own screen's context.
	 */
	private LayoutInflater mInflater = null;
	/**
	 * Reassigned on every getView call, so it refers to the row being bound at that moment.
	 */
	private ViewHolder holder;
	Context mContext;

	/**
	 * mContext must be set before an ad reports back, because both callbacks pass it to
	 * BannersUtil.
	 */
	private AdListener mAdListener = new AdListener() {
		 
		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log.e("Ads", "Ad failed: " + errorCode);
			BannersUtil.readLogd("failed", mContext);
		}

		@Override
		public void onAdLoaded() { 
			BannersUtil.readLogd("success", mContext);
		}

	};

	
	public FortnightForecastAdapter(Context context, List<DayModel> forecasts) {
		super(context, R.layout.fortnight_forecast_listitem, forecasts);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	
	static class ViewHolder {
		TextView mDate;
		ImageView mWeatherIcon;
		TextView  mMinValue;
		TextView  mMaxValue;
		TextView  mPercentage;
		ImageView mWindIcon;
		ImageView mWeatherScoreIcon;
	}
	
	/**
	 * Parses date with inputFormat and formats it in the device locale. For "EE dd'\n'MMM" that
	 * gives a short weekday, a two-digit day, a line break and a short month. Returns "" if
	 * parsing fails.
	 */
	private static String formatDate(Context context, String  date, String inputFormat, String outputFormat, String tooltipFormat) {
		GregorianCalendar currentDate = null;
		GregorianCalendar tempDate = null;
		SimpleDateFormat ft = null;
		SimpleDateFormat ft2 = null;
		String formattedDate = "";
		try {
			ft = new SimpleDateFormat (inputFormat);
			Date t = ft.parse(date);
			tempDate = new GregorianCalendar();
			tempDate.setTime(t);
					currentDate = new GregorianCalendar();
					currentDate.setTime(new Date());
					
					ft2 = new SimpleDateFormat(tooltipFormat, context.getResources().getConfiguration().locale);
					String toolTipIdentified = ft2.format(t);
					
					ft2 = new SimpleDateFormat(outputFormat, context.getResources().getConfiguration().locale);
					formattedDate = ft2.format(t);
				} catch (ParseException e) {
			Log.e("WEERONLINE", e.getMessage());
		}
		return formattedDate;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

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
		// Fixed at index 3 to match the DayModel placeholder that the fragment inserts. Because
		// the list recycles views by type, a reused banner view only comes back for this position.
		if (position == 3) {
			return BANNER;
		}
		return FORECAST;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// At position 3, a reused view is the earlier banner and is returned as it is. Forecast
		// rows always go through binding.
		if (getItemViewType(position) == BANNER && convertView == null) {

			v = BannersUtil.getBanner((Activity) mContext, mAdListener, "14d", null, null, null);
			
			// An empty View keeps the slot filled when no banner is available.
			if (v == null) {
				v = new View(mContext);
			}
		} else {

			// Any failure while binding, such as an unparsable temperature, is logged as a warning
			// and the row is returned partly filled.
			try {
			if (v == null) {
				
				 holder  = new ViewHolder();
				
				
				v = mInflater.inflate(R.layout.fortnight_forecast_listitem, parent, false);
				holder.mDate = (TextView) v.findViewById(R.id.date);
				holder.mWeatherIcon = (ImageView) v.findViewById(R.id.weather_icon);
				holder.mMinValue = (TextView) v.findViewById(R.id.min_value);
				holder.mMaxValue = (TextView) v.findViewById(R.id.max_value);
				holder.mPercentage = (TextView) v.findViewById(R.id.precipitation_value);
				holder.mWindIcon = (ImageView) v.findViewById(R.id.weather_wind_icon);
				holder.mWeatherScoreIcon = (ImageView) v.findViewById(R.id.weather_score_icon);
				
				
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();
			
			
			DayModel item = getItem(position);
			
			
			// Date
			String formattedDate;
			if (AbstractActivity.isValid(item.getDate())) {
				formattedDate = formatDate(getContext(), item.getDate(),"yyyy-MM-dd", "EE dd'\n'MMM","dd MMMM");
				holder.mDate.setText(formattedDate.toUpperCase());
			}
			
			// Icon
			SymbolLoader.displaySymbol(getContext(), item.getWeatherSymbolID(), holder.mWeatherIcon);
			
			// Min Value
			int intValue;
			String celsius = getContext().getResources().getString(R.string.degree_celcius);
			if(AbstractActivity.isValid(item.getMinTemperature())) {
				// Math.round on the parsed float rounds halves upward: "12.5" shows as 13 and
				// "-2.5" as -2. The trailing slash joins the minimum to the maximum shown beside
				// it.
				intValue = (Math.round(Float.parseFloat(item.getMinTemperature())));
				holder.mMinValue.setText(new StringBuilder().append(intValue).append(celsius).append("/").toString());
			}
			if(AbstractActivity.isValid(item.getMaxTemperature())) {
			intValue = Math.round(Float.parseFloat(item.getMaxTemperature()));
				holder.mMaxValue.setText(new StringBuilder().append(Integer.toString(intValue)).append(celsius).toString());
		}
			
			// Precipitation
			if(AbstractActivity.isValid(item.getPrecipitationChance())) {
				// The chance is shown as given, with "%" appended, so "40" becomes "40%".
				holder.mPercentage.setText(new StringBuilder().append(item.getPrecipitationChance()).append("%").toString());
			}
				
			// Icon weather wind		
			SymbolLoader.displaySymbol(getContext(), item.getWindSymbolID(), holder.mWindIcon);
			
			//WeatherScore 			
			item.getWeatherDigitID().indexOf("_");
			item.setWeatherDigitID ( new StringBuilder().append(
					item.getWeatherDigitID()).toString());
			SymbolLoader.displaySymbol(getContext(), item.getWeatherDigitID(), holder.mWeatherScoreIcon);
		} catch( Exception e) {
			Log.w("getView", "getView(): " + e.getMessage());
		}
		}
			
		return v;
	}
	
	/**
	 * Linear search by date string that returns the first row with the same date. It returns null
	 * for a null item, a null or empty date, or no match.
	 */
	DayModel getItem(DayModel item) {

		DayModel current = null;

		if( item != null )
		{
			int m = getCount();
			
			for (int i = 0; i < m; i++) {
				if(item.getDate()!=null && item.getDate().length()>0)
					if ((item.getDate().equals(getItem(i).getDate())))
					{
						current = getItem(i);
						return current;
					}
			}
		}

		 

		return current;
	}

}
