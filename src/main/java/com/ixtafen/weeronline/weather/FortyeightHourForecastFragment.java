/*
 * Shows a landscape 48-hour forecast for one location: a row of forecast columns with weather
 * icons and times, date labels spanning each day's columns, a four-step temperature scale and a
 * marker for the current time. The location and a list of daily forecasts arrive as fragment
 * arguments. The daily list drives the temperature scale and the min/max handed to every icon. The
 * hourly entries come from a per-city cache file. When nothing is cached, a background
 * Load48HoursForecast task fetches them, saves them to that file and then calls setupList.
 * setupList builds the columns, groups them by date and places the time marker once the row has
 * been laid out.
 */
package com.ixtafen.weeronline.weather;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class FortyeightHourForecastFragment extends Fragment {

	/**
	 * Bundle keys shared by newInstance and onCreate; changing one on only one side stops the
	 * arguments being read back.
	 */
	private static final String LOCATION_KEY = "location";
	private static final String DAYS_KEY = "days";
	private LocationModel mLocation;
	private ArrayList<DayModel> mDays;
	private LinearLayout mHorizontalListView;
	private LinearLayout mDatesView;
	private FrameLayout mHorizontalListViewFrame;
	/**
	 * Holds the rounded lowest minimum and highest maximum over the first three days, as {min,
	 * max}. It is handed to every WeatherIconView, so it is passed as null if setWeatherDetails
	 * never fills it.
	 */
	int[] mMinMax;
	/**
	 * Set by the first global layout after setupList, so the time marker is placed once per
	 * fragment instance, even if setupList runs again.
	 */
	private boolean layoutDone = false;
	private TextView degreeLabel;
	/**
	 * Holds four scale values from the highest maximum down to just above the lowest minimum,
	 * shown in degrees_1 to degrees_4. All are zero until setWeatherDetails fills them.
	 */
	private double[] mTemps = new double[4];

	/**
	 * Static, so every instance shares it. It is set in onCreateView to read the cache;
	 * Load48HoursForecast saves under its own location's name.
	 */
	static String FORTYEIGHT_HOUR_FORECAST_FILENAME;
	/**
	 * Static and shared by all instances: the load task's background thread writes it from the
	 * connectivity check, and setupList reads it to pick the toast for an empty result. It starts
	 * true, so with no failed check the "no information" toast is shown.
	 */
	private static boolean INTERNET_CONNECTION = true;

	/**
	 * One instance is reused for every column built in setupList; it only holds the views of the
	 * column being filled at that moment.
	 */
	static class ItemViewHolder {
		WeatherIconView weatherIcon;
		TextView time;
		TextView date;
	}

	/**
	 * Describes one run of consecutive columns with the same formatted date. startOffset and
	 * endOffset are inclusive column indices, so the run covers endOffset - startOffset + 1
	 * columns.
	 */
	static class DateHolder {
		String date;
		int startOffset;
		int endOffset;
	}

	/**
	 * Packs the location and daily forecasts into the arguments, so onCreate can restore them when
	 * the system recreates the fragment.
	 */
	static Fragment newInstance(final LocationModel location,
			final ArrayList<DayModel> forecasts) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(LOCATION_KEY, location);
		bundle.putParcelableArrayList(DAYS_KEY, forecasts);
		FortyeightHourForecastFragment fragment = new FortyeightHourForecastFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mLocation = getArguments().getParcelable(LOCATION_KEY);
			mDays = getArguments().getParcelableArrayList(DAYS_KEY);
			// Runs here, before onCreateView, because onCreateView reads mTemps for the scale
			// labels.
			setWeatherDetails(mDays);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		MeasurementHelper.logFlurry("WeerLandscapeViewController");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// Html.fromHtml decodes markup and entities in the city and country names before they are
		// shown; the four degree labels show mTemps rounded to whole numbers.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.fortyeight_hour_forecast, container, false);

		((TextView) layout.findViewById(R.id.city)).setText(Html.fromHtml(
				mLocation.getCityName()).toString());
		((TextView) layout.findViewById(R.id.country)).setText(Html.fromHtml(
				mLocation.getCountryName()).toString());
		((TextView) layout.findViewById(R.id.degrees_1)).setText((new StringBuilder())
				.append(Math.round(mTemps[0])).toString());
		((TextView) layout.findViewById(R.id.degrees_2)).setText((new StringBuilder())
				.append(Math.round(mTemps[1])).toString());
		((TextView) layout.findViewById(R.id.degrees_3)).setText((new StringBuilder())
				.append(Math.round(mTemps[2])).toString());
		((TextView) layout.findViewById(R.id.degrees_4)).setText((new StringBuilder())
				.append(Math.round(mTemps[3])).toString());

		mHorizontalListView = (LinearLayout) layout
				.findViewById(R.id.listview);
		mDatesView = (LinearLayout) layout.findViewById(R.id.dates_view);
		mHorizontalListViewFrame = (FrameLayout) layout
				.findViewById(R.id.listview_frame);
		degreeLabel = (TextView) layout
				.findViewById(R.id.degree_celcius_label);

        // Builds the cache name per city. This static is overwritten by every instance's
        // onCreateView, and the load task builds the same name from its own location.
        FORTYEIGHT_HOUR_FORECAST_FILENAME = "weatherdetails48h_"
                + mLocation.getCityID();

        ArrayList<DayModel> results = (ArrayList<DayModel>) AbstractActivity.loadArrayList(
                getActivity().getApplicationContext(),
                FORTYEIGHT_HOUR_FORECAST_FILENAME);

        // With no cached list, a network load starts. setupList then runs from the task's
        // onPostExecute, after this view has already been returned.
        if (results == null) {
            new Load48HoursForecast(getActivity(), mLocation).execute();
        } else {
            setupList(results);
        }

		ImageButton flipTo12Button = (ImageButton) layout.findViewById(R.id.button_flip_12);
		if(flipTo12Button != null) {
			flipTo12Button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Acts only when the screen is not already portrait: it marks the switch
						// as forced on the host activity and then requests portrait. The host must
						// be a TwelveHourForecastActivity or the cast throws.
						if(getActivity().getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			            	((TwelveHourForecastActivity) getActivity()).isForced = true;
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			            }
					}
				}
			);
		}
	
		return layout;
	}

    void setupList(ArrayList<DayModel> results) {
        if (getActivity() == null) { // detached while the forecast loaded: no screen to fill
            return;
        }
        // Refreshes the scale from the daily list, not from the hourly results, so mMinMax is set
        // before the icons are updated with it.
        setWeatherDetails(mDays);

        if (results != null && results.size() > 0) {
            final ArrayList<DateHolder> dates = new ArrayList<DateHolder>();
            DateHolder tempDate;
            String firstHour = "";
            String lastHour = "";
            int i = 0, viewWidth = 0;
            ItemViewHolder viewHolder = new ItemViewHolder();
            LinearLayout.LayoutParams lParams;
            TextView tmpTextView = null;

            // Each entry becomes one column. An exception while building one is logged, and the
            // loop goes on with the next entry.
            for (DayModel fortyeightHour : results) {
                try {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout gridView = (RelativeLayout) inflater
                            .inflate(R.layout.fortyeight_hour_forecast_item,
                                    null);

                    if (i == 0) {
                        gridView.setBackgroundDrawable(getActivity()
                                .getResources().getDrawable(
                                        R.drawable.landscape_column_patch));
                        // Only the first entry's timestamp is kept as the start of the time axis.
                        // lastHour is overwritten on each pass, so it ends as the last entry's.
                        firstHour = fortyeightHour.getDate();
                    } else {
                        gridView.setBackgroundDrawable(getActivity()
                                .getResources().getDrawable(
                                        R.drawable.landscape_column_patch));
                    }

                    viewHolder.time = (TextView) gridView.findViewById(R.id.time);
                    viewHolder.weatherIcon = (WeatherIconView) gridView.findViewById(R.id.weather_icon);
                    viewHolder.weatherIcon.updateView(fortyeightHour, mMinMax);

                    String convertedDate = formatDate(fortyeightHour.getDate());

                    // A new DateHolder starts when the formatted date differs from the latest
                    // run's, and the previous run is closed at the column before. Example: six
                    // entries on one day and eight on the next give runs 0..5 and 6..13. Entries
                    // must arrive in time order for each day to form a single run.
                    if (dates.size() == 0 || !convertedDate.equals(dates.get(dates.size()-1).date)) {
                        tempDate = new DateHolder();
                        tempDate.date = convertedDate;
                        tempDate.startOffset = i;
                        dates.add(tempDate);
                        if(dates.size() > 1) dates.get(dates.size()-2).endOffset = i-1;
                    }

                    // Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" timestamp are the HH:mm part.
                    // A shorter string throws here and is caught below.
                    String time = (fortyeightHour.getDate().substring(11, 16));
                    viewHolder.time.setText(time);

                    lastHour = fortyeightHour.getDate();

                    i++;

                    // The column width comes from the first icon that reports a non-zero width and
                    // is used for every date label.
                    if(viewWidth == 0)
                        viewWidth = viewHolder.weatherIcon.getViewWidth();

                    if (mHorizontalListView != null)
                        mHorizontalListView.addView(gridView);
                } catch (Exception e) {
                    Log.w("getView", "getView(): " + e.getMessage());
                }
            }

            if (dates.size() > 0) {
                // The last run is closed here, since no later date change closes it.
                dates.get(dates.size()-1).endOffset = i - 1; 
                
                for(i=0; i<dates.size(); i++) {
                	switch(i) {
	                	case 0: tmpTextView = (TextView) mDatesView.findViewById(R.id.date_1); break;
	                	case 1: tmpTextView = (TextView) mDatesView.findViewById(R.id.date_2); break;
	                	case 2: tmpTextView = (TextView) mDatesView.findViewById(R.id.date_3); break;
	                }
                	if(tmpTextView != null) {
                		tempDate = dates.get(i);
                		// Sizes each date label to span exactly its own columns: a run of six
                		// columns at 80 px each gives a 480 px wide label.
                		int wid = ((tempDate.endOffset-tempDate.startOffset)+1)*viewWidth;
                		lParams = new LinearLayout.LayoutParams(wid, LinearLayout.LayoutParams.WRAP_CONTENT);
                		tmpTextView.setLayoutParams(lParams);
                		tmpTextView.setText(tempDate.date);
                	}
                }
            } 
            
            // Parses with the entries' timestamp format. If a parse fails, startTime stays 0 or
            // cal keeps the current time.
            SimpleDateFormat curFormater = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", getActivity().getResources()
                            .getConfiguration().locale);
            long startTime = 0;
            final Calendar cal = Calendar.getInstance();
            try {
                startTime = curFormater.parse(firstHour).getTime();
                // The last entry covers three more hours
                cal.setTime(curFormater.parse(lastHour));
                cal.add(Calendar.HOUR, 3);
            } catch (ParseException e) {
                Log.d("WEERONLINE", "setupList(): Invalid date suplied");
            }
            // timeRange runs from the first entry to three hours past the last. curTime is how far
            // now lies past the first entry. Both are in milliseconds, and curTime is negative if
            // now is before the first entry.
            final long timeRange = cal.getTime().getTime() - startTime;
            cal.setTime(new Date());
            final long curTime = cal.getTime().getTime() - startTime;

            ViewTreeObserver vto = mHorizontalListView.getViewTreeObserver();
            // Widths are only known after layout, so the marker is placed from a global layout
            // listener. The listener stays registered but acts only on its first call.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!layoutDone) {
                        layoutDone = true;

                        ImageView timeIndicator = (ImageView) mHorizontalListViewFrame
                                .findViewById(R.id.weather_time_indicator);
                        int topSpacer = mHorizontalListViewFrame.getHeight()/10 - 1;
                        float ratio = (float) mHorizontalListView.getWidth()
                                / timeRange;

                        cal.setTime(new Date());
                        // Example: a 48-hour range on a 1600 px row, with now 12 hours past the
                        // first entry, gives a left padding of 400 px minus half the marker width,
                        // which centres the marker on the current time. topSpacer pushes it down a
                        // tenth of the frame height, less one pixel.
                        int paddingLeft = Math.round(Math.round(curTime * ratio));
                        paddingLeft -= timeIndicator.getWidth() / 2;
                        timeIndicator.setPadding(paddingLeft, topSpacer, 0, 0);
                    }
                }
            });
            return;
        }
        // Reached only for a null or empty result: the static flag from the last load chooses
        // between the no-connection toast and the no-information toast.
        if(INTERNET_CONNECTION == false) {
	        if(getActivity()!=null) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
			}
		}
		else if (getActivity() != null) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
		} 
    }

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a short weekday plus day-month in the device
	 * locale. An unparsable value is returned unchanged, so it still works as a grouping key.
	 */
	private String formatDate(final String date) {
		String newDate = date;
		SimpleDateFormat inFormater = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", getActivity().getResources()
						.getConfiguration().locale);
		try {
			Date theDate = inFormater.parse(date);
			SimpleDateFormat outFormater = new SimpleDateFormat("EE dd-MM",
					getActivity().getResources().getConfiguration().locale);

			newDate = outFormater.format(theDate);
		} catch (ParseException e) {
			Log.d("WEERONLINE", "formatDate(): We got an invalid date.");
		}
		return newDate;
	}

	/**
	 * Uses only the first three days. With fewer than three, mMinMax and mTemps keep their
	 * previous values. A failed parse still leaves whatever was collected before it; when nothing
	 * was, the values stay as well.
	 */
	private void setWeatherDetails(final ArrayList<DayModel> results) {
		if (results.size() >= 3) {
			final ArrayList<Float> minTemperatures = new ArrayList<Float>();
			final ArrayList<Float> maxTemperatures = new ArrayList<Float>();

			try {
				// Today
				DayModel dayModel = results.get(0);
				minTemperatures.add(Float.parseFloat(dayModel
						.getMinTemperature()));
				maxTemperatures.add(Float.parseFloat(dayModel
						.getMaxTemperature()));

				// Tomorrow
				dayModel = results.get(1);
				minTemperatures.add(Float.parseFloat(dayModel
						.getMinTemperature()));
				maxTemperatures.add(Float.parseFloat(dayModel
						.getMaxTemperature()));

				// Day after tomorrow
				dayModel = results.get(2);
				minTemperatures.add(Float.parseFloat(dayModel
						.getMinTemperature()));
				maxTemperatures.add(Float.parseFloat(dayModel
						.getMaxTemperature()));
			} catch (NumberFormatException e) {
				Log.d("WEERONLINE",
						"FortyeightHourForecastFragment.setWeatherDetails(): "
								+ e.getMessage());
			}
			if (maxTemperatures.isEmpty()) { // the first day did not parse
				return;
			}

			mMinMax = new int[] { Math.round(Collections.min(minTemperatures)),
					Math.round(Collections.max(maxTemperatures)) };

			// Example: min 10 and max 22 give an interval of (21.9 - 10.1) / 3 ≈ 3.93, so mTemps
			// becomes 22, 18.07, 14.13 and 10.2, and the labels read 22, 18, 14 and 10. The last
			// value always ends 0.2 above the minimum.
			double tempInterval = (mMinMax[1] - 0.1f - (mMinMax[0] + 0.1)) / 3d;

			for (int i = 0; i < mTemps.length; i++) {
				mTemps[i] = mMinMax[1] - (i * tempInterval);
			}

		}
	}

    /**
     * Fetches the hourly entries for one location off the main thread, passing the city ID and
     * fixed arguments to APIHelper; LoadTask receives the loading message text.
     */
    class Load48HoursForecast extends LoadTask<Void, Void, ArrayList<DayModel>> {
        private LocationModel mLocation;

        Load48HoursForecast(final Context context, final LocationModel location) {
            super(context, context.getResources().getString(R.string.loading_message));
            mLocation = location;
        }

        protected ArrayList<DayModel> doInBackground(Void... params) {
            ArrayList<DayModel> result = null;

            // Without a connection no request is made, and the null result leads to the
            // no-connection toast.
            if (AppStatus.getInstance(context).isConnected()) {
                INTERNET_CONNECTION = true;
                result = APIHelper.getWeatherDetails(context.getApplicationContext(),
                        AbstractActivity.sFormat, mLocation.getCityID(), "3H", "0", "47");
            } else {
                INTERNET_CONNECTION = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<DayModel> results) {
            super.onPostExecute(results);
            // Only a non-null result is cached, under the same per-city name that onCreateView
            // reads, so later views of this city skip the network. A null result becomes an empty
            // list, so setupList shows a toast.
            if (results != null) {
                AbstractActivity.saveArrayList(context.getApplicationContext(), results, "weatherdetails48h_" + mLocation.getCityID());
                setupList(results);
            } else {
                setupList(new ArrayList<DayModel>());
            }
        }
    }

}
