package com.ixtafen.weeronline.advertisement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.MyApplication;
import com.ixtafen.weeronline.R;

import java.util.ArrayList;
import java.util.Arrays;

public class BannersUtil {
	static ArrayList<DayModel> mDays;
	
	/**
	 * Gets a Banner Ads From DFP
	 * 
	 * @param ctx  Activity context
	 * @param adListener Listener
	 * @param extra_source To identify where the flow comes from
	 * @param mLocation Current location
	 * @param first today's Day
	 * @param second tomorrow's Day
	 * @return PublisherAdView containing the Banner, or null when ads are off
	 */
	public static View getBanner(Activity ctx, AdListener adListener, String extra_source, LocationModel mLocation, DayModel first, DayModel second) {
		return getBanner(ctx, adListener, extra_source, mLocation, first, second, null);
	}
	
	/**
	 * Gets a Banner Ads From DFP
	 * 
	 * @param ctx  Activity context
	 * @param adListener Listener
	 * @param extra_source To identify where the flow comes from
	 * @param mLocation Current location
	 * @param first today's Day
	 * @param second tomorrow's Day
	 * @param layout outside ViewGroup
	 * @return PublisherAdView containing the Banner, or null when ads are off
	 */
	public static View getBanner(Activity ctx, AdListener adListener, String extra_source, LocationModel mLocation, DayModel first, DayModel second, ViewGroup layout) {
		PublisherAdView mAdView = null;

		if (!isAdsOff(ctx)) {
			LocationModel location;
			if (mLocation == null) location = getLocation(ctx);
			else location = mLocation;

			Bundle bundle = new Bundle();
			bundle.putString("color_bg", "AAAAFF");
			bundle.putString("color_text", "808080");
			bundle.putString("p", extra_source);
			bundle.putString("c", location.getCountryName());
			bundle.putString("d", ""+(location.getCityID())+"-"+location.getCityName());

			String countryname;
			
			String maxtemptoday;
			String mintemptoday;
			String maxtemptomorrow;
			String mintemptomorrow;
			
			if( first != null && second != null) {
				maxtemptoday = first.getMaxTemperature();
				mintemptoday = first.getMinTemperature();
				maxtemptomorrow = second.getMaxTemperature();
				mintemptomorrow = second.getMinTemperature();
				
				bundle.putString("maxtemptoday", maxtemptoday);
				bundle.putString("mintemptoday", mintemptoday);
				bundle.putString("maxtemptomorrow", maxtemptomorrow);
				bundle.putString("mintemptomorrow", mintemptomorrow);
				bundle.putString("weathertypetoday", ""+getProperWeatherSymbol(first.getWeatherSymbolID())+"-"+AbstractActivity.getWeatherDescription(first.getWeatherSymbolID()));
				bundle.putString("weathertypetomorrow", ""+getProperWeatherSymbol(second.getWeatherSymbolID())+"-"+AbstractActivity.getWeatherDescription(second.getWeatherSymbolID()));
				
			} else if (mDays != null) {
					
					maxtemptoday = mDays.get(0).getMaxTemperature();
					mintemptoday = mDays.get(0).getMinTemperature();
					maxtemptomorrow = mDays.get(1).getMaxTemperature();
					mintemptomorrow = mDays.get(1).getMinTemperature();
					
					bundle.putString("maxtemptoday", maxtemptoday);
					bundle.putString("mintemptoday", mintemptoday);
					bundle.putString("maxtemptomorrow", maxtemptomorrow);
					bundle.putString("mintemptomorrow", mintemptomorrow);
					bundle.putString("weathertypetoday", ""+getProperWeatherSymbol(mDays.get(0).getWeatherSymbolID())+"-"+AbstractActivity.getWeatherDescription(mDays.get(0).getWeatherSymbolID()));
					bundle.putString("weathertypetomorrow", ""+getProperWeatherSymbol(mDays.get(1).getWeatherSymbolID())+"-"+AbstractActivity.getWeatherDescription(mDays.get(1).getWeatherSymbolID()));
					
				}

			
			
			AdMobExtras extras = new AdMobExtras(bundle);
			LocationManager loc = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
			Location coords = loc.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
					.addNetworkExtras(extras)
					.setLocation(coords)
					.build();
			
			 AdSize[] adSizes = new AdSize[] { new AdSize(300, 50), AdSize.BANNER };
			
			countryname = location.getCountryName().replace("&euml;", "e");

			mAdView = getLocalizedDfpAdView(ctx, adSizes, countryname); 

			if(layout != null) layout.addView(mAdView);
			mAdView.loadAd(adRequest);
			if(adListener != null) mAdView.setAdListener(adListener);
		}

		return mAdView;
	}

	
	private static PublisherAdView getLocalizedDfpAdView(Activity ctx, AdSize[] adSizes, String countryname) {
		String identifierNamespace = "/YOUR_DFP_NETWORK_CODE/Weeronline_NL_app/";
		if (MyApplication.APP_IDENTIFIER.equals("Meteovista")) {
			String identifierC = "COM";
			identifierNamespace = "/YOUR_DFP_NETWORK_CODE/Meteovista_%s_app/";
			String language = ctx.getResources().getConfiguration().locale.getLanguage();
			if (language.equals("en")) {
				identifierC = "UK";
			} else if (language.equals("nl")) {
				identifierC = "BE-NL";
			} else if (language.equals("fr")) {
				if (ctx.getResources().getConfiguration().locale.getCountry().equals("BE")) {
					identifierC = "BE-FR";
				} else {
					identifierC = "FR";
				}
			} else if (language.equals("pl")) {
				identifierC = "PL";
			}
			identifierNamespace = String.format(identifierNamespace, identifierC);
		}
		Log.d("Ads", "AD_UNIT: " + identifierNamespace.concat(countryname));
		PublisherAdView ad = new PublisherAdView(ctx);
		ad.setAdSizes(adSizes);
		ad.setAdUnitId(identifierNamespace.concat(countryname));
		return ad;
	}
	
	/**
	 * Set a preference value
	 * 
	 * @param prefs Context
	 * @param val Boolean value to set
	 */
	public static void setRemoveAdvertisement(Context prefs, boolean val) {
		SharedPreferences pms = prefs.getSharedPreferences("weeronline", Context.MODE_PRIVATE);     
		SharedPreferences.Editor pref_editor = pms.edit();
		pref_editor.putBoolean("remove_ads", val);
		pref_editor.commit();
	}

	/**
	 * Check if shared preferences has content regarding ads.
	 * 
	 * @param ctx Context
	 * @return Boolean true or false present in SharedPreferences
	 */
	private static boolean isAdsOff(Context ctx) {
		SharedPreferences pms = ctx.getSharedPreferences("weeronline", Context.MODE_PRIVATE);
		return pms.getBoolean("remove_ads", false);
	}
	
	/**
	 * Obtain the current location stored in the shared preferences.
	 * 
	 * @param context
	 * @return LocationModel Object
	 */
	private static LocationModel getLocation(Context context) {
		String PREFERENCES_NAME = context.getString(R.string.preferences_name);
		SharedPreferences sPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		return new LocationModel(sPreferences.getString("CURRENT_CITY_ID", null), sPreferences.getString("CURRENT_CITY", null), sPreferences.getString("CURRENT_COUNTRY_ID", null), sPreferences.getString("CURRENT_COUNTRY", null), sPreferences.getString("CURRENT_CONTINENT", null));
	}
	
	// Pads the symbol to six characters with '_'
	private static String getProperWeatherSymbol(String in) {

		char[] res = new char[6];
		Arrays.fill(res, '_');
		char[] aux = in.toCharArray();

		for(int i = 0; i < aux.length; i++ ) res[i] = aux[i];
		
		return String.valueOf(res);
		
	}
	
	public static void readLogd(String tag, Context ctx) {
		
	}
	
	
	public static void setForecast(ArrayList<DayModel> days) {
		mDays = days;
	}


	
}
