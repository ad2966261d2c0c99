/*
 * Fourteen-day forecast screen, opened with LOCATION and FORECASTS extras, that shows its days
 * through FortnightListFragment. Tapping the header opens FavoritesActivity with request 23. Any
 * returning result rebuilds the header from sCurrentLocation and refreshes the list for the first
 * entry of sCities. The top button returns RESULT_OK to the previous screen. The 48-hour button
 * does the same after setting TwelveHourForecastActivity.forceShow48. The first resume plays an
 * entry animation unless the notRotate extra is set, and finish plays an exit animation before
 * really finishing.
 */
package com.ixtafen.weeronline.weather;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.utils.ActivitySwitcher;

import java.util.ArrayList;

public class FortnightForecastActivity extends AbstractWeatherActivity {

	/**
	 * Set in onCreate and cleared after the first animated resume, so later resumes of the same
	 * instance do not animate again.
	 */
	private boolean mHaveToRotate;
	
	private FortnightListFragment mFragment;

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHaveToRotate = true;

		setContentView(R.layout.fortnight_forecast);
	
		// The launching intent must carry extras; without them the next lines throw.
		Bundle extras = getIntent().getExtras();
		final LocationModel city = extras.getParcelable("LOCATION");

		ArrayList<DayModel> forecasts = extras.getParcelableArrayList("FORECASTS");
		
		
		
		TextView cityName = (TextView) findViewById(R.id.city); 
		TextView countryName = (TextView) findViewById(R.id.country);

        // The "change" label after the city name marks the header as the way to pick another
        // location.
        String cityname = Html.fromHtml(city.getCityName()).toString()+" "+getString(R.string.change);
        cityName.setText(cityname);
		View v = findViewById(R.id.city_container);
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FortnightForecastActivity.this, FavoritesActivity.class);
				startActivityForResult(intent, 23);
				
			}
		});
		
		countryName.setText(Html.fromHtml(city.getCountryName()).toString());
		
		mFortnightButton = (ImageButton) findViewById(R.id.topbar_button);
		mFortnightButton.setBackgroundResource(R.drawable.button_flip_12);
		mFortnightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				onBackPressed();
			}
		});
		
	
		ImageButton force48Hours = (ImageButton) findViewById(R.id.button_flip_48);
		force48Hours.setVisibility(View.VISIBLE);
		force48Hours.setOnClickListener(new View.OnClickListener() {
			

			
			@Override
			public void onClick(View v) {
				// Static flag set on the twelve-hour screen just before returning to it.
				TwelveHourForecastActivity.forceShow48 = true;
				setResult(RESULT_OK);
				onBackPressed();
			}
		});
		
		swapForecastFragment(forecasts);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super forwards request code 0 to Facebook. The header and list are rebuilt for every
		// result, including request 23 and cancelled ones. sCities must not be empty here.
		super.onActivityResult(requestCode, resultCode, data);
		TextView cityName = (TextView) findViewById(R.id.city); 
		TextView countryName = (TextView) findViewById(R.id.country);
        String cityname = Html.fromHtml(sCurrentLocation.getCityName()).toString()+" "+getString(R.string.change);
        cityName.setText(cityname);
        cityName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FortnightForecastActivity.this, FavoritesActivity.class);
                startActivityForResult(intent, 23);

            }
        });

		countryName.setText(Html.fromHtml(sCurrentLocation.getCountryName()).toString());

		TwelveHourForecastInfo info = new TwelveHourForecastInfo(
				this, sCities.get(0));
		 // refresh adds the banner placeholder to the returned list before showing it.
		 mFragment.refresh(info.getWeatherDetails());
	}
	
	/**
	 * Does not call super and saves nothing, so a recreated screen rebuilds itself from the intent
	 * extras alone.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	
	/**
	 * replace keeps at most one list fragment in the container. mFragment is kept so
	 * onActivityResult can refresh it.
	 */
	private void swapForecastFragment(ArrayList<DayModel> forecasts) {

        mFragment = (FortnightListFragment) FortnightListFragment.newInstance(forecasts);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container_forecast, mFragment);
        fragmentTransaction.commit();
	}
	
	protected void onResume() {
		Bundle extras = getIntent().getExtras();
		// Extras are read on every resume, so notRotate suppresses the animation for the whole
		// life of the screen.
		boolean notRotate = extras.getBoolean("notRotate",false);
		MeasurementHelper.logFlurry("LongForecastViewController");
		if (mHaveToRotate && !notRotate) {
			ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager());
			mHaveToRotate = false;
		}
		
		super.onResume();
	};
	
	/**
	 * The real finish runs only after the exit animation ends. overridePendingTransition(0, 0)
	 * then stops the system from adding its own transition.
	 */
	@Override
	public void finish() {
		ActivitySwitcher.animationOut(findViewById(R.id.container), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			
			@Override
			public void onAnimationFinished() {
				FortnightForecastActivity.super.finish();
				overridePendingTransition(0, 0);
			}
		});
	}
}
