/*
 * Fills a two-day forecast panel inflated from a layout. updateData puts the first two DayModel
 * entries into today and tomorrow symbol, temperature, wind, precipitation and score views and
 * sets the arrows, while setWeatherText shows the location summary and header. Clicks on the
 * "more" text and the sharing button go to the WeatherListener given by setListener, along with
 * the last location and forecast list stored. initBanner reads that stored location and the today
 * and tomorrow entries to request an ad banner once, so it passes them only if updateData and
 * setWeatherText ran first. destroy releases the banner and clears the images.
 */
package com.ixtafen.weeronline.weather;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SmallDayModel;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.utils.SymbolLoader;

import java.util.ArrayList;

/**
 * This class represents a view that shows the forecast for today and tomorrow, a summary text and
 * navigation arrows.
 * 
 */
class TwelveHourForecastView extends LinearLayout implements View.OnClickListener {
    private ImageView                 mTodayMorning;
    private ImageView                 mTodayMidday;
    private ImageView                 mTodayEvening;
    private TextView                  mTodayMinTemp;
    private TextView                  mTodayMaxTemp;
    private ImageView                 mTodayWind;
    private TextView                  mTodayPrecipitation;
    private ImageView                 mTodayWeatherScore;
    private ImageView                 mTomorrowMorning;
    private ImageView                 mTomorrowMidday;
    private ImageView                 mTomorrowEvening;
    private TextView                  mTomorrowMinTemp;
    private TextView                  mTomorrowMaxTemp;
    private ImageView                 mTomorrowWind;
    private TextView                  mTomorrowPrecipitation;
    private ImageView                 mTomorrowWeatherScore;
    private TextView                  mSummary;
    private TextView                  mHeaderSummary;
    private TextView                  mMore;
    /**
     * Last list accepted by updateData, kept only when it has two or more entries, and handed back
     * through onLinkClicked.
     */
    private ArrayList<DayModel>       mForecasts;
    /**
     * Set by setWeatherText even when null; passed to both listener callbacks and to the banner
     * request.
     */
    private LocationModel             mLocation;
    private WeatherListener           mListener;
    private FrameLayout               mTimelineLayout;
    private Context                   mContext;
    private Button                    mSharingButton;
    private ImageView                 mLeftArrowIV;
    private ImageView                 mRightArrowIV;
    /**
     * Created at most once by initBanner and destroyed in destroy.
     */
    PublisherAdView                   adv;
    /**
     * Entries 0 and 1 of the last list given to updateData; either may be null if the list holds
     * null, and both are passed to the banner request.
     */
    DayModel                          tomorrow, today;
	/**
	 * Logs ad load failures with their error code and successful loads with a timestamp.
	 */
	private com.google.android.gms.ads.AdListener mAdListener = new com.google.android.gms.ads.AdListener(){
		@Override
		public void onAdFailedToLoad(int e) {
			Log.e("Ads","Ad failed: "+e);
		}
		
		@Override
		public void onAdLoaded() {
			Log.d("Ads","banner is here "+System.currentTimeMillis());
		}
	};

    /**
     * Constructor used to create views from layout file.
     * 
     * @param context
     * @param attributeSet
     */
    public TwelveHourForecastView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // init inflates the layout into this view, so every child lookup made later depends on it
        // having run.
        init(context);
    }

    /**
     * Constructor used to create views from code.
     * 
     * @param context
     */
    public TwelveHourForecastView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    /**
     * Sets data and arrows visibility.
     * 
     * @param forecasts
     * @param showLeftArrow
     * @param showRightArrow
     */
    void updateData(ArrayList<DayModel> forecasts, boolean showLeftArrow, boolean showRightArrow) {
        // With a null or one-entry list only the arrows are hidden; the day views keep whatever a
        // previous call displayed and mForecasts keeps its old list.
        if (null == forecasts || forecasts.size() < 2) {
            mLeftArrowIV.setVisibility(INVISIBLE);
            mRightArrowIV.setVisibility(INVISIBLE);
            return;
        }
        mForecasts = forecasts;
        today = mForecasts.get(0);
        // A null entry leaves that day's views untouched rather than clearing them.
        if (null != today) {
            SymbolLoader.displaySymbol(getContext(), today.getWeatherSymbolMorningID(), mTodayMorning);
            SymbolLoader.displaySymbol(getContext(), today.getWeatherSymbolAfternoonID(), mTodayMidday);
            SymbolLoader.displaySymbol(getContext(), today.getWeatherSymbolEveningID(), mTodayEvening);

            String celsius = getContext().getResources().getString(R.string.degree_celcius);
            if (AbstractActivity.isValid(today.getMinTemperature())) {
                // Temperatures arrive as strings and are rounded to whole degrees: "14.5" gives 15
                // and "-2.5" gives -2, since Math.round rounds halves upward. Only values that
                // pass isValid are parsed; any other value leaves the old text in place.
                int degrees = Math.round(Float.parseFloat(today.getMinTemperature()));
                mTodayMinTemp.setText(degrees + celsius);
            }
            if (AbstractActivity.isValid(today.getMaxTemperature())) {
                int degrees = Math.round(Float.parseFloat(today.getMaxTemperature()));
                mTodayMaxTemp.setText(degrees + celsius);
            }
            SymbolLoader.displaySymbol(getContext(), today.getWindSymbolID(), mTodayWind);
            if (AbstractActivity.isValid(today.getPrecipitationChance())) {
                // The chance string is shown as given with a percent sign appended, without
                // parsing, so "40" becomes "40%".
                mTodayPrecipitation.setText(today.getPrecipitationChance() + "%");
            }
            SymbolLoader.displaySymbol(getContext(), today.getWeatherDigitID(), mTodayWeatherScore);
           
        }
        // Index 1 exists here because the size check above rejected lists with fewer than two
        // entries.
        tomorrow = mForecasts.get(1);
        if (null != tomorrow) {
            SymbolLoader.displaySymbol(getContext(), tomorrow.getWeatherSymbolMorningID(), mTomorrowMorning);
            SymbolLoader.displaySymbol(getContext(), tomorrow.getWeatherSymbolAfternoonID(), mTomorrowMidday);
            SymbolLoader.displaySymbol(getContext(), tomorrow.getWeatherSymbolEveningID(), mTomorrowEvening);

            String celsius = getContext().getResources().getString(R.string.degree_celcius);
            if (AbstractActivity.isValid(tomorrow.getMinTemperature())) {
                int degrees = Math.round(Float.parseFloat(tomorrow.getMinTemperature()));
                mTomorrowMinTemp.setText(degrees + celsius);
            }
            if (AbstractActivity.isValid(tomorrow.getMaxTemperature())) {
                int degrees = Math.round(Float.parseFloat(tomorrow.getMaxTemperature()));
                mTomorrowMaxTemp.setText(degrees + celsius);
            }
            SymbolLoader.displaySymbol(getContext(), tomorrow.getWindSymbolID(), mTomorrowWind);
            if (AbstractActivity.isValid(tomorrow.getPrecipitationChance())) {
                mTomorrowPrecipitation.setText(tomorrow.getPrecipitationChance() + "%");
            }

            SymbolLoader.displaySymbol(getContext(), tomorrow.getWeatherDigitID(), mTomorrowWeatherScore);
        }

        // Arrows use INVISIBLE rather than GONE, so a hidden arrow keeps its space and the layout
        // does not shift.
        if (showLeftArrow) {
            mLeftArrowIV.setVisibility(VISIBLE);
        }
        else {
            mLeftArrowIV.setVisibility(INVISIBLE);
        }

        if (showRightArrow) {
            mRightArrowIV.setVisibility(VISIBLE);
        }
        else {
            mRightArrowIV.setVisibility(INVISIBLE);
        }
    }

    /**
     * Hides the rain forecast timeline.
     * 
     * @param twelveHourForecast
     */
    void setRainForecast(ArrayList<SmallDayModel> twelveHourForecast) {
        mTimelineLayout.setVisibility(View.GONE);
    }

    /**
     * Used to set info for bottom textview.
     * 
     * @param location
     */
    void setWeatherText(LocationModel location) {
        mLocation = location;
        // A null location or a null or empty summary hides both the summary and the "more" link,
        // and the header keeps its old text. A summary shows both again.
        if (null != location && null != location.getSummary() && !location.getSummary().equals("")) {
            mSummary.setVisibility(View.VISIBLE);
            mMore.setVisibility(View.VISIBLE);
            // The summary is parsed as HTML so that markup in it is rendered rather than shown as
            // tags.
            mSummary.setText(Html.fromHtml(location.getSummary()));
            // The header is rewritten only when a summary exists. Concatenating the Html.fromHtml
            // result turns it back into plain text, so markup in the country name is stripped
            // rather than styled.
            mHeaderSummary.setText(getResources().getString(R.string.the_weather_in) + " "
                    + Html.fromHtml(location.getCountryName()));
        }
        else {
            mMore.setVisibility(View.GONE);
            mSummary.setVisibility(View.GONE);
        }
    }

    /**
     * Initializes views created from layout file.
     * 
     * @param context
     */
    private void init(Context context) {
        // View.inflate with this as root attaches the layout's children to this LinearLayout and
        // returns this same view, so the cast holds and the lookups below search this view's own
        // children.
        LinearLayout layout = (LinearLayout)View.inflate(context, R.layout.twelve_hour_forecast_view, this);
        mTodayMorning = (ImageView)layout.findViewById(R.id.today_morning);
        mTodayMidday = (ImageView)layout.findViewById(R.id.today_midday);
        mTodayEvening = (ImageView)layout.findViewById(R.id.today_evening);
        mTodayMinTemp = (TextView)layout.findViewById(R.id.today_min);
        mTodayMaxTemp = (TextView)layout.findViewById(R.id.today_max);
        mTodayWind = (ImageView)layout.findViewById(R.id.today_wind);
        mTodayPrecipitation = (TextView)layout.findViewById(R.id.today_precipitation);
        mTodayWeatherScore = (ImageView)layout.findViewById(R.id.today_weather_score);

        mTomorrowMorning = (ImageView)layout.findViewById(R.id.tomorrow_morning);
        mTomorrowMidday = (ImageView)layout.findViewById(R.id.tomorrow_midday);
        mTomorrowEvening = (ImageView)layout.findViewById(R.id.tomorrow_evening);
        mTomorrowMinTemp = (TextView)layout.findViewById(R.id.tomorrow_min);
        mTomorrowMaxTemp = (TextView)layout.findViewById(R.id.tomorrow_max);
        mTomorrowWind = (ImageView)layout.findViewById(R.id.tomorrow_wind);
        mTomorrowPrecipitation = (TextView)layout.findViewById(R.id.tomorrow_precipitation);
        mTomorrowWeatherScore = (ImageView)layout.findViewById(R.id.tomorrow_weather_score);

        mSummary = (TextView)layout.findViewById(R.id.summary);
        mHeaderSummary = (TextView)layout.findViewById(R.id.summaryHeader);
        mMore = (TextView)layout.findViewById(R.id.more);
        // The view itself handles both clicks; onClick tells them apart by comparing the clicked
        // view.
        mMore.setOnClickListener(this);

        mTimelineLayout = (FrameLayout)layout.findViewById(R.id.rain_gauge_timeline);

        mLeftArrowIV = (ImageView)layout.findViewById(R.id.left_arrow);
        mRightArrowIV = (ImageView)layout.findViewById(R.id.right_arrow);
        mSharingButton = (Button)layout.findViewById(R.id.sharing);
        mSharingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // mListener is used without a null check, so setListener has to be called before the user
        // can tap these views. The "more" link hands over the whole forecast list, which is null
        // until updateData first accepts one.
        if (view.equals(mMore)) {
            mListener.onLinkClicked(mLocation, mForecasts);
        }
        else if (view.equals(mSharingButton)) {
            mListener.onShareButtonClicked(mLocation);
        }
    }

    /**
     * Sets listener
     * 
     * @param listener
     */
    void setListener(WeatherListener listener) {
        mListener = listener;
    }
    
    /**
     * The banner is requested only while adv is null, so later calls, even after new data, keep
     * the first banner, built with the location, today and tomorrow values current at that first
     * call.
     */
    public void initBanner(Activity ctx ,AdListener listener) {
    	Log.d("adverts","getting banner "+System.currentTimeMillis());
    	if (adv==null) {
    		LinearLayout layout = (LinearLayout) findViewById(R.id.bannercontainer);
    		adv = (PublisherAdView) BannersUtil.getBanner(ctx,listener,"rainforecast",mLocation,today,tomorrow,layout);
    	}
    }
    
    public void destroy() {
    	// adv is still null if initBanner never ran.
    	if (adv!=null) {
    		adv.destroy();
    	}
    	// Clearing the drawables drops this view's references to the symbol images, so they can be
    	// reclaimed even while the view object itself is still held.
    	mTodayMorning.setImageDrawable(null);
		 mTodayMidday.setImageDrawable(null);
		 mTodayEvening.setImageDrawable(null);
		 mTodayWind.setImageDrawable(null);
		 mTodayWeatherScore.setImageDrawable(null);
		 mTomorrowMorning.setImageDrawable(null);
		 mTomorrowMidday.setImageDrawable(null);
		 mTomorrowEvening.setImageDrawable(null);
		 mTomorrowWind.setImageDrawable(null);
		 mTomorrowWeatherScore.setImageDrawable(null);
		 
		 mLeftArrowIV.setImageDrawable(null);
		 mRightArrowIV.setImageDrawable(null);
		 
		 ((ImageView)findViewById(R.id.first_gallery_image)).setImageDrawable(null);
		 ((ImageView)findViewById(R.id.second_gallery_image)).setImageDrawable(null);
		 ((ImageView)findViewById(R.id.third_gallery_image)).setImageDrawable(null);
		 // System.gc only requests a collection; the runtime may ignore it.
		 System.gc();
	
    }
}
