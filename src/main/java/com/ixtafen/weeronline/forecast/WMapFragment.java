/*
 * Shows a country map with one forecast symbol and temperature per plot location for a chosen day,
 * with a pager of day summaries and a dot indicator beneath it. newInstance keeps the map image
 * bytes in static sBytes and passes the location and map name as arguments. onCreateView decodes
 * the map into WMapView and builds the day pager from cached 12-hour details. It then either uses
 * cached plot locations or starts LoadMapSymbols to download and cache them. updateView builds
 * scaled symbol bitmaps for one day index on a worker thread and hands them to WMapView on the UI
 * thread; mPlotLocations and mPosition carry state between these paths.
 */
package com.ixtafen.weeronline.forecast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SmallDayModel;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.utils.SymbolLoader;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Used to display the weather, wind and weather score map
 * with a day pager and a CirclePageIndicator
 */
public class WMapFragment extends Fragment implements AdapterView.OnItemSelectedListener
{

	/**
	 * Set by getWeekdays each time it runs, from the current city ID.
	 */
	private static String WEATHER_DETAILS_FILENAME;
	private static final String BYTES_KEY = "bytes";

	
	private FixedViewPager mPager;
	
	/**
	 * Index of the day whose symbols are shown. It is written on updateView's worker thread and
	 * read again when downloaded plot locations arrive.
	 */
	int mPosition;
	private String weatherMap;
	/**
	 * mCurrentView and mPreviousView are only kept up to date by onItemSelected.
	 */
	private View mCurrentView;
	private View mPreviousView;
		
	private static final String WEATHER_MAP_KEY = "weather_map";
	
	private WMapView mWeatherView;

	/**
	 * Default display width in pixels, used for both sides of the square map.
	 */
	private int mWidth;
	
	private CirclePageIndicator mIndicator;
	
	/**
	 * Shared by every instance of this fragment. onCreateView sets it from the map name and
	 * country ID to read the cache; LoadMapSymbols saves under its own map's name.
	 */
	static String PLOT_LOCATIONS_FILENAME;
	
	/**
	 * Plot locations last taken from the cache or the download, or null after a failed download;
	 * page changes redraw from this list.
	 */
	ArrayList<PlotLocationModel> mPlotLocations;
	
	/**
	 * Static, so the bytes outlive the instance; a null argument to newInstance leaves the
	 * previous map's bytes in place.
	 */
	public static byte[] sBytes;

	/**
	 * Written by LoadMapSymbols and read by updateView to decide whether a missing plot list gets
	 * a no-connection toast.
	 */
	static boolean INTERNET_CONNECTION = true;
	
	/**
	 * The location and map name travel in the argument bundle, but the image bytes only through
	 * the static field.
	 */
	static Fragment newInstance(LocationModel location, String weatherMap, byte[] bytes) 
	{
		if(bytes != null)
		{
			sBytes = bytes;
		}
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("LOCATION", location);
		bundle.putString(WEATHER_MAP_KEY, weatherMap);
		
		WMapFragment wMapFragment = new WMapFragment();
		wMapFragment.setArguments(bundle);
		
		return wMapFragment;
	}
	
	
	
	/**
	 * Maps a Calendar day constant to an uppercase day name; any other value gives null.
	 */
	private static String getWeekday(int day)
	{
		String weekday = null;
		
		switch(day)
		{
			case Calendar.MONDAY:
				weekday = "MAANDAG";
				break;
				
			case Calendar.TUESDAY:
				weekday = "DINSDAG";
				break;
			case Calendar.WEDNESDAY:
				weekday = "WOENSDAG";
				break;
			case Calendar.THURSDAY:
				weekday = "DONDERDAG";
				break;
			case Calendar.FRIDAY:
				weekday = "VRIJDAG";
				break;
			case Calendar.SATURDAY:
				weekday = "ZATERDAG";
				break;
			case Calendar.SUNDAY:
				weekday = "ZONDAG";
				break;
		}
				
		
		return weekday;
	}
	
	/**
	 * Reads the cached 12-hour day details of the current city; onCreateView handles a null result
	 * by skipping the pager.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<DayModel> getWeekdays(Context context)
	{
		WEATHER_DETAILS_FILENAME = "weatherdetails12h_" + AbstractActivity.sCurrentLocation.getCityID();
		return (ArrayList<DayModel>) AbstractActivity.loadArrayList(context.getApplicationContext(), WEATHER_DETAILS_FILENAME);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null)
		{
			weatherMap = getArguments().getString(WEATHER_MAP_KEY);
			
			if(weatherMap.equals(getString(R.string.weather_map)) || weatherMap.equals(getString(R.string.wind_map)) || weatherMap.equals(getString(R.string.weather_score_map)))
			{
				
			}
		}
	}
	
	/**
	 * Runs before onCreate, so the map name is read here too, and the map type is logged as an
	 * event.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if(getArguments() != null)
		{
			weatherMap = getArguments().getString(WEATHER_MAP_KEY);		
		}
		
		if(weatherMap.equals(getString(R.string.weather_map)))
		{
			MeasurementHelper.logFlurry("RadarViewControll-weerkaart");
		}
		
		if(weatherMap.equals(getString(R.string.wind_map)))
		{
			MeasurementHelper.logFlurry("RadarViewControll-windkaart");
		}
		else if(weatherMap.equals(getString(R.string.weather_score_map)))
		{
			MeasurementHelper.logFlurry("RadarViewControll-weercijferkaart");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
			
		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.wmap, container, false);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		
		// The map is laid out as a square of this width, so its drawn size follows the screen
		// width.
		mWidth = display.getWidth(); 
		
		mWeatherView = (WMapView) relativeLayout.findViewById(R.id.wmapview);
		// sBytes must have been set by newInstance before this view is created, because setup
		// reads its length.
		mWeatherView.setup(getActivity(), weatherMap, AbstractActivity.sCurrentLocation, sBytes,mPosition);

		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mWidth, mWidth);
		
		mWeatherView.setLayoutParams(params);

	
		// The cached plot locations of this map and country.
		PLOT_LOCATIONS_FILENAME = weatherMap + "_" + AbstractActivity.sCurrentLocation.getCountryID();

		// The unchecked cast relies on this file holding only PlotLocationModel entries, as
		// LoadMapSymbols saves them.
		@SuppressWarnings("unchecked")
		ArrayList<PlotLocationModel> plotLocations = (ArrayList<PlotLocationModel>) AbstractActivity.loadArrayList(getActivity(), PLOT_LOCATIONS_FILENAME);
		
		mIndicator = (CirclePageIndicator)relativeLayout.findViewById(R.id.indicator);

		mPager = (FixedViewPager)relativeLayout.findViewById(R.id.weather_gallery);
		
		
		// The cached days are copied into a new list owned by the adapter, which shows at most 7
		// pages; 10 cached days give 7 pages, 3 give 3.
		ArrayList<DayModel> days = getWeekdays(getActivity());
		ArrayList<DayModel> daysCopy = new ArrayList<DayModel>();
		if(days != null)
		{
			for (int i = 0; i < days.size(); i++) {
				daysCopy.add(days.get(i));
			}			
			WMapLintAdapter wadapter = new WMapLintAdapter(getActivity(), daysCopy, 7);
			mPager.setAdapter(wadapter);
			
			
			wadapter.notifyDataSetChanged();
			
			// Bound after the adapter is set, so the indicator can count the pages.
			mIndicator.setViewPager(mPager);
			
			// Page changes come through the indicator; selecting page 2 redraws the symbols for
			// the third day's forecasts.
			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{

				@Override
				public void onPageScrollStateChanged(int arg0)
				{
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
				
				}

				@Override
				public void onPageSelected(int position)
				{
					updateView(mPlotLocations,position);
					
				}
			});
			Log.d("WMapFragment","loaded lint data in the onCreateView");
		}
		

		// With no cache, the download draws the map when it finishes; with a cache, the symbols
		// are drawn right away for the current day index.
		if(plotLocations == null)
		{
			new LoadMapSymbols(getActivity(), this, weatherMap).execute();
		}
		else
		{
			//cached file exists. Draw the symbols on the map.
			mPlotLocations = plotLocations;
			
			updateView(plotLocations,mPosition);
		}
		
		return relativeLayout;
	}
		
	/**
	 * On the first call both view fields take the same view; after that the current view moves to
	 * previous.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{	
			if(mPreviousView != null)
			{
				mPreviousView = mCurrentView;
				mCurrentView = view;
			}
			else
			{
				mCurrentView = view;
				mPreviousView = view;
			}
					
			
				
					updateView(mPlotLocations,position);
				
		}
		catch(IllegalStateException e)
		{
			Log.d("WEERONLINE", "WMapFragment.onItemSelected(): No longer attached to activity");
		}		
		
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
		// Do nothing
	}
	
	/**
	 * Symbol lookup and scaling run off the UI thread; only the hand-off to WMapView goes back to
	 * it.
	 */
	void updateView(final ArrayList<PlotLocationModel> plotLocations, final int position)
	{
		final FragmentActivity activity = getActivity();
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					final ArrayList<MyBitmap> bitmaps = new ArrayList<MyBitmap>();
					
					mPosition = position;
					if(plotLocations != null)
					{
						for(PlotLocationModel plotLocation : plotLocations)
						{							
							ArrayList<SmallDayModel> days = plotLocation.getDays();
							
							SmallDayModel forecast = null;
							
							// A location with fewer forecasts than the day index gets no symbol
							// for that day.
							if(position < days.size())
							{
								forecast = days.get(position);
							}

							if(forecast != null && forecast.getWeatherSymbolCode() != null)
							{
								// On the weather map only the part before the first underscore is
								// kept, so a code "a_b" becomes "a". The trimmed code is written
								// back into the model, so later passes see "a".
								if(weatherMap.equals(getString(R.string.weather_map)))
								{
									int index = forecast.getWeatherSymbolCode().indexOf("_");
									
									if(index != -1)
									{
										String weatherCode = new StringBuilder(forecast.getWeatherSymbolCode()).substring(0, index);
										
										forecast.setWeatherSymbolCode(weatherCode);
									}
								}
								
								Bitmap bitmap = WeerOnlineDataStorage.getInstance(getActivity()).getSymbol(forecast.getWeatherSymbolCode());
																
								bitmap = SymbolLoader.getScaledBitmap(activity, bitmap);
								
								bitmaps.add(new MyBitmap(bitmap, plotLocation));
							}
						}

						// WMapView.updateView invalidates the view, so it is posted to the UI
						// thread.
						activity.runOnUiThread(new Runnable()
						{										
							@Override
							public void run()
							{
				
								mWeatherView.updateView(bitmaps, position);
								
							}
						});
					}
					else
					{
						// With no plot locations, a toast shows only if the last download found no
						// connection.
						if(!INTERNET_CONNECTION)
						{							
							// Tell the user that there is no internet connection
							Handler handler = new Handler(activity.getApplicationContext().getMainLooper());
							handler.post(new Runnable()
							{
								public void run()
								{
									Toast.makeText(activity, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}
				catch(IllegalStateException e)
				{
					Log.d("WEERONLINE", "updateView(): Activity is no longer alive");
				}
			}
		});
		
		thread.start();
	}
	
	@SuppressWarnings("unused")
	class LoadMapSymbols extends LoadTask<Void, Void, ArrayList<PlotLocationModel>>
	{
		private String mWeatherMap;
		private WMapFragment mFragment;
		
		LoadMapSymbols(Context context, WMapFragment fragment, String weatherMap)
		{
			super(context, context.getResources().getString(R.string.loading_message));
			
			mWeatherMap = weatherMap;
			mFragment = fragment;
		}
		
		@Override
		protected ArrayList<PlotLocationModel> doInBackground(Void... params)
		{
		
			try
			{
				// The connection check sets the shared flag that updateView reads when no plot
				// list exists.
				if (AppStatus.getInstance(context).isConnected()) {
					INTERNET_CONNECTION  = true;
					ArrayList<PlotLocationModel> mapLocations = new ArrayList<PlotLocationModel>();
					
					// The API call is chosen by map name; a name matching none of them leaves an
					// empty list, which is still saved and returned.
					if(mWeatherMap.equals(getString(R.string.weather_map)))
					{
						mapLocations = APIHelper.getWeatherMapSymbols(context,AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCountryID(), "1D", "0", "6");
	
					}
					else if(mWeatherMap.equals(getString(R.string.wind_map)))
					{
						mapLocations = APIHelper.getWindMapSymbols(context,AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCountryID(), "1D", "0", "6");
					}
					else if(mWeatherMap.equals(getString(R.string.weather_score_map)))
					{
						mapLocations = APIHelper.getDigitMapSymbols(context, AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCountryID(), context.getString(R.string.algemeen_id), "1D", "0", "6");
					}
	
					if(mapLocations != null)
					{
						// Same name format as PLOT_LOCATIONS_FILENAME, so the next onCreateView
						// finds this cache.
						AbstractActivity.saveArrayList(context, mapLocations, mWeatherMap + "_" + AbstractActivity.sCurrentLocation.getCountryID());
					}
					
					return mapLocations;
				}else{INTERNET_CONNECTION = false;}
			}
			catch(IllegalStateException e)
			{
				Log.d("WEERONLINE", "LoadMapSymbols.doInBackground(): Activity is no longer alive");
			}
			
			// Reached when offline or after an IllegalStateException; onPostExecute treats this as
			// a missing map.
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<PlotLocationModel> plotLocations)
		{			
			super.onPostExecute(plotLocations);
			
			try
			{
				if(plotLocations != null)
				{
					mPlotLocations = plotLocations;
					
					updateView(plotLocations,mPosition);
					
				}
				else
				{
					Toast.makeText(context, getString(R.string.map_not_available), Toast.LENGTH_SHORT).show();
					
					mPlotLocations = null;
					
					updateView(null,mPosition);
				}
			}
			catch(IllegalStateException e)
			{
				Log.d("WEERONLINE", "LoadMapSymbols.onPostExecute(): Activity is no longer alive");
			}
		}		
	}

	
}
