/*
 * Shows a swipeable pager of twelve-hour forecasts, one page per favourite city, in portrait, and
 * a 48-hour fragment for the current page in landscape. SetupForecastInfo sorts the shared sCities
 * list in the background, builds one TwelveHourForecastInfo per city and hands them to the pager
 * adapter in that order, so pager index and sCities index point at the same city. Rotation is
 * routed through onConfigurationChanged to changeToPortrait or changeToLandscape. Landscape reads
 * a cached day list or fetches one with GetWeatherDetails before swapping the fragment in.
 * onResume can force landscape through forceShow48, and an orientation listener releases that lock
 * again.
 */
package com.ixtafen.weeronline.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.forecast.FixedViewPager;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.utils.ActivitySwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class TwelveHourForecastActivity
		extends AbstractWeatherActivity
		implements WeatherListener
{
	/**
	 * Action that IncomingReceiver is registered for in onResume; each such broadcast rebuilds the
	 * pager through SetupForecastInfo.
	 */
	public static final String CUSTOM_INTENT = "com.ixtafen.weeronline.intent.action.LOCATION";
	
	/**
	 * Set by changeToLandscape to read the cache. GetWeatherDetails saves under its own city's name.
	 */
	static String WEATHER_DETAILS_FILENAME;

	/**
	 * One-shot request read and cleared in onResume; when set, the activity forces landscape and
	 * opens the 48-hour view for the current page.
	 */
	public static boolean forceShow48 = false;

	private IncomingReceiver mReceiver;

	private int mPosition;

	private FixedViewPager mPager;

	/**
	 * True between onCreate/onResume and onPause/back; onConfigurationChanged swaps views only
	 * while it is true, and a false value on resume makes onResume re-apply the orientation.
	 */
	private Boolean mRunning = false;

	private FrameLayout mFrameLayout;

	/**
	 * Set when onResume forces landscape, and cleared by the orientation listener once the device
	 * turns far enough away.
	 */
	public boolean isForced = false;
	/**
	 * Recorded in onConfigurationChanged while the lock is active, and compared against sensor
	 * readings in the orientation listener.
	 */
	private int forcedOrientation;
	private OrientationEventListener myOrientationEventListener;
	

	//------------------------------------------------------------------------------------------
		// functions of pauze/resume

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		mRunning = false;
		// Pairs with the registerReceiver call in onResume, so broadcasts reach the activity only
		// while it is in the foreground.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Sorts by city name ignoring case, then moves the current location to the front. Example:
	 * [Utrecht, amsterdam, Delft] with Delft current becomes [amsterdam, Delft, Utrecht], then
	 * [Delft, amsterdam, Utrecht]. The index comes from sCities, so input is expected to be
	 * sCities. An empty list stays as it is.
	 */
	void sortFavorites(List<LocationModel> input)
	{
		Collections.sort(input, new Comparator<LocationModel>()
		{
			@Override
			public int compare(LocationModel lhs, LocationModel rhs)
			{
				return lhs.getCityName().compareToIgnoreCase(rhs.getCityName());
			}
		});

		if (input.isEmpty()) {
			return;
		}
		int index = getCurrentIndex();
		LocationModel first = input.get(index);
		input.remove(index);
		input.add(0, first);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		mRunning = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration)
	{
		super.onConfigurationChanged(newConfiguration);

		startTimer(getClass().getName() + " onConfigurationChanged");

		Log.d("XS2", "onConfigurationChanged: " + newConfiguration.orientation);

		// onResume sets mRunning to true and then calls this method itself, so the current
		// orientation is applied again after a pause.
		if (mRunning)
		{
			if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				changeToPortrait();
			} else if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				changeToLandscape();
			}
		}
		
		if(isForced) {
			// Keeps the orientation of the forced configuration as the reference that the listener
			// measures rotation against.
			forcedOrientation = getResources().getConfiguration().orientation;
		}
		
		logTime(getClass().getName() + " onConfigurationChanged");

		// check language
		checkLanguage();
	}

	private void changeToPortrait()
	{
		mPager.setVisibility(View.VISIBLE);
		mFrameLayout.setVisibility(View.GONE);
	}

	void changeToLandscape()
	{
		// Uses the pager position as an index into sCities, which relies on the adapter having
		// been built from sCities in the same sorted order.
		LocationModel location = sCities.get(mPager.getCurrentItem());

		// The key is built from the city ID, which is the same name that
		// GetWeatherDetails.onPostExecute saves under, so a successful fetch is reused on the next
		// rotation.
		WEATHER_DETAILS_FILENAME = "weatherdetails12h_" + location.getCityID();

		@SuppressWarnings("unchecked")
		ArrayList<DayModel> weatherDetails = (ArrayList<DayModel>) loadArrayList(getApplicationContext(), WEATHER_DETAILS_FILENAME);
		// A null result means nothing is cached for this city; the background task shows the
		// fragment when it finishes, with an empty list if it gets nothing.
		if (weatherDetails == null)
		{
			GetWeatherDetails task = new GetWeatherDetails(this, location);

			task.execute();
		} else
		{
			swap48HourForecastFragment(location, weatherDetails);
		}
	}

	//------------------------------------------------------------------------------------------
	@Override
	public void onFortnightReportSelected(LocationModel location, ArrayList<DayModel> list)
	{
		Bundle bundle = new Bundle();
		// Both keys, LOCATION and FORECASTS, are also used by onCreate and onLinkClicked when they
		// pass data to the next activity.
		bundle.putParcelable("LOCATION", location);
		bundle.putParcelableArrayList("FORECASTS", list);

		final Intent intent = new Intent(this, FortnightForecastActivity.class);

		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// The next activity starts only after the out-animation finishes, and the no-animation
		// flag stops a system transition from playing on top of it.
		ActivitySwitcher.animationOut(findViewById(R.id.container), getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener()
		{
			@Override
			public void onAnimationFinished()
			{
				startActivityForResult(intent, FORTNIGHT_REPORT);

			}
		});

	}

	//------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager());

		// Request code 23 is the one onCreate uses to open the fortnight view directly; any result
		// other than OK from it also closes this activity.
		if (requestCode == 23 && resultCode != RESULT_OK)
		{
			finish();
		} else
		{

			ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager());
		}
	}

	//------------------------------------------------------------------------------------------
	@Override
	public void onLinkClicked(LocationModel location, ArrayList<DayModel> list)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("LOCATION", location);
		bundle.putParcelableArrayList("FORECASTS", list);

		Intent intent = new Intent(this, FullReportActivity.class);

		intent.putExtras(bundle);
		startActivity(intent);
	}

	//------------------------------------------------------------------------------------------
	@Override
	public void onShareButtonClicked(LocationModel location)
	{
		showShareDialog("TwelveHourForecastActivity", location);
	}
	
	/**
	 * Ignores weatherSymbolID and behaves the same as the one-argument version.
	 */
	public void onShareButtonClicked(LocationModel location, String weatherSymbolID)
	{
		showShareDialog("TwelveHourForecastActivity", location);
	}
	
	//------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// FullReportActivity sets its own callback in the shared static.
		CALLBACK_URL = "weeronline://ixtafen";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather_layout);
		
		// ----------------------------------------------------------------------
		// Create listener that releases a forced orientation once the device
		// is rotated more than 45 degrees away from it
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
		{ 
			@Override 
			public void onOrientationChanged(int orientation)
			{
				// The lock is released when the absolute difference is strictly between 45 and
				// 315. For example, with forcedOrientation 2, a reading of 40 keeps the lock
				// (difference 38) and a reading of 90 releases it (difference 88).
				if(isForced && Math.abs((orientation-forcedOrientation)) > 45 && Math.abs((orientation-forcedOrientation)) < 315){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					isForced = false;
				}
			}
		};
		// enable orientation listener if it can detect orientation
		if (myOrientationEventListener.canDetectOrientation())
		{
			myOrientationEventListener.enable();
		}

		MeasurementHelper.logFlurry("RadarViewControll-weerkaart");

		mRunning = true;

		if (getIntent().getExtras() != null)
		{
			if (getIntent().getExtras().containsKey("position"))
			{
				mPosition = getIntent().getExtras().getInt("position");
			} else if (getIntent().getExtras().containsKey("positionGallery"))
			{
				// A gallery position of 1 is treated the same as 0, so in that case no fortnight
				// view is opened below.
				mPosition = getIntent().getExtras().getInt("positionGallery");

				if (mPosition == 1)
				{
					mPosition = 0;
				}
			}
		}

		// Any nonzero position is reset to 0 and opens the fortnight view for the first city in
		// sCities, using request code 23 and notRotate set to true. Its forecast list is built
		// here on the calling thread.
		if (mPosition != 0)
		{
			mPosition = 0;

			TwelveHourForecastInfo info = new TwelveHourForecastInfo(this, sCities.get(0));

			Bundle bundle = new Bundle();
			bundle.putParcelable("LOCATION", sCities.get(0));
			bundle.putParcelableArrayList("FORECASTS", info.getWeatherDetails());
			bundle.putBoolean("notRotate", true);

			Intent intent = new Intent(this, FortnightForecastActivity.class);

			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivityForResult(intent, 23);

		}

		// The pager is filled asynchronously; until the task finishes it has no adapter.
		new SetupForecastInfo(this).execute();
	}

	//------------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();

		// The receiver is created once and then registered again on every resume, matching the
		// unregister call in onPause.
		if (mReceiver == null)
		{
			mReceiver = new IncomingReceiver();
		}

		registerReceiver(mReceiver, new IntentFilter(CUSTOM_INTENT));

		startTimer(getClass().getName() + " onResume");

		// Views are looked up on every resume and reset to the portrait layout, which
		// changeToLandscape or onConfigurationChanged may then replace.
		mFrameLayout = (FrameLayout) findViewById(R.id.fragment_container);
		mFrameLayout.setVisibility(View.GONE);
		mPager = (FixedViewPager) findViewById(R.id.weather_gallery);
		mPager.setVisibility(View.VISIBLE);
		mPager.setOffscreenPageLimit(3);

		// onCreate has already set mRunning, so this block runs only when the activity returns
		// after onPause.
		if (!mRunning)
		{
			mRunning = true;

			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			Configuration configuration = getResources().getConfiguration();
			// INFO: call this method to correct the orientation
			onConfigurationChanged(configuration);
		}

		logTime(getClass().getName() + " onResume");
		
		if (forceShow48)
		{
			forceShow48 = false;

			// Force landscape mode, then load the 48 hour forecast fragment
			// for the current location
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				isForced = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				changeToLandscape();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		myOrientationEventListener.disable();
	}

	//------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
	}

	//------------------------------------------------------------------------------------------
	private int getCurrentIndex()
	{
		// Returns the sCities index of the first city whose ID matches sCurrentLocation, or 0 when
		// none matches or the list is empty. Example: with IDs [7, 3, 9] and current ID 3, it
		// returns 1.
		for (LocationModel location : sCities)
		{
			if (location.getCityID().equals(sCurrentLocation.getCityID()))
			{
				return sCities.indexOf(location);
			}
		}

		return 0;
	}

	//------------------------------------------------------------------------------------------
	private void swap48HourForecastFragment(LocationModel location, ArrayList<DayModel> weatherDetails)
	{
		try
		{
			// The visibility changes happen before the commit, so if the commit fails the pager
			// stays hidden and the empty frame is shown.
			mPager.setVisibility(View.GONE);
			mFrameLayout.setVisibility(View.VISIBLE);
			Fragment fragment = FortyeightHourForecastFragment.newInstance(location, weatherDetails);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			// Each swap is added to the back stack.
			transaction.addToBackStack(null);
			transaction.commit();
		} catch (IllegalStateException e)
		{
			// A commit after the activity state has been saved throws this exception; it is logged
			// and the fragment is not shown.
			Log.d("WEERONLINE", "swap48HourForecastFragment did it again! Commiting transaction before onResume");
		} catch (RuntimeException e)
		{
			Log.d("WEERONLINE", "swap48HourForecastFragment did it again! Commiting transaction before onResume");
		}
	}

	//------------------------------------------------------------------------------------------
	public class IncomingReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			new SetupForecastInfo(TwelveHourForecastActivity.this).execute();
		}
	}

	//------------------------------------------------------------------------------------------
	class SetupForecastInfo
			extends LoadTask<Void, Void, ArrayList<TwelveHourForecastInfo>>
	{
		SetupForecastInfo(Context context)
		{
			super(context, context.getResources().getString(R.string.loading_message));
		}

		@Override
		protected ArrayList<TwelveHourForecastInfo> doInBackground(Void[] params)
		{
			final ArrayList<TwelveHourForecastInfo> resultList = new ArrayList<TwelveHourForecastInfo>();

			try
			{
				sortFavorites(sCities);

				for (LocationModel location : sCities)
				{
					TwelveHourForecastInfo info = new TwelveHourForecastInfo(TwelveHourForecastActivity.this, location);
					resultList.add(info);
				}
			} catch (ConcurrentModificationException e)
			{
				Log.d("WEERONLINE", "running SetupForecastInfo twice");
			}
			return resultList;
		}

		@Override
		protected void onPostExecute(final ArrayList<TwelveHourForecastInfo> results)
		{
			super.onPostExecute(results);

			if (results != null)
			{
				try
				{
					// The adapter reads sCities by the same positions, so results must line up
					// with sCities.
					TwelveHourForecastAdapter adapter = new TwelveHourForecastAdapter(getSupportFragmentManager(), results);

					mPager.setAdapter(adapter);
					mPager.setOffscreenPageLimit(3);

					adapter.notifyDataSetChanged();

					// When a page is selected, sWeatherId takes the symbol ID of the first
					// DayModel on that page, and is left unchanged if that page has no days or no
					// symbol.
					mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
					{
						@Override
						public void onPageSelected(int position)
						{
							ArrayList<DayModel> forecasts = results.get(mPager.getCurrentItem()).getWeatherDetails();
							if(forecasts != null && forecasts.size() > 0) {
								String weatherSymbolID = forecasts.get(0).getWeatherSymbolID();
								if(weatherSymbolID != null) {
									sWeatherId = weatherSymbolID;
								}
							}
						}

						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
						{
						}

						@Override
						public void onPageScrollStateChanged(int state)
						{
						}
					});

					// Opens the current location's page, which sortFavorites has moved to index 0
					// unless the city was not found.
					mPager.setCurrentItem(getCurrentIndex(), true);
					
					// Applies the same sWeatherId update to the page shown first.
					if(results.size() > 0) {
						ArrayList<DayModel> forecasts = results.get(mPager.getCurrentItem()).getWeatherDetails();
						if(forecasts != null && forecasts.size() > 0) {
							String weatherSymbolID = forecasts.get(0).getWeatherSymbolID();
							if(weatherSymbolID != null) {
								sWeatherId = weatherSymbolID;
							}
						}
					}
				} catch (IllegalStateException e)
				{
					// getSupportFragmentManager or the pager rejects the call once the activity is
					// finishing or destroyed.
					Log.d("WEERONLINE", "SetupForecastInfo.onPostExecute(): Activity is no longer alive.");
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	class GetWeatherDetails
			extends LoadTask<Void, Void, ArrayList<DayModel>>
	{
		/**
		 * The city that is fetched, cached under its ID and shown in the fragment.
		 */
		private LocationModel mLocation;

		GetWeatherDetails(Context context, LocationModel location)
		{
			super(context, context.getResources().getString(R.string.loading_message));

			mLocation = location;
		}

		@Override
		protected ArrayList<DayModel> doInBackground(Void[] params)
		{
			ArrayList<DayModel> resultList = null;

			// With no connection the result stays null, and onPostExecute then shows the fragment
			// with an empty list.
			if (AppStatus.getInstance(TwelveHourForecastActivity.this).isConnected())
			{
				resultList = APIHelper.getWeatherDetails(getApplicationContext(), sFormat, mLocation.getCityID(), "1D", "0", "13");
			}

			return resultList;
		}

		@Override
		protected void onPostExecute(final ArrayList<DayModel> result)
		{
			super.onPostExecute(result);

			Log.d("FONSO", "We are running the wrong method!!!!");

			if (result != null)
			{
				// Saved under the same name changeToLandscape reads, so the next landscape switch
				// for this city uses the cache.
				saveArrayList(getApplicationContext(), result, "weatherdetails12h_" + mLocation.getCityID());
				swap48HourForecastFragment(mLocation, result);
			} else
			{
				swap48HourForecastFragment(mLocation, new ArrayList<DayModel>());
			}
		}
	}
}
