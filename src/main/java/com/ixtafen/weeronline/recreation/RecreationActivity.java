/*
 * Hosts the recreation screens in one fragment container and routes between them. On create it
 * shows the recreation list fragment. When that list reports a choice through
 * onRecreationSelected, the activity logs the name and replaces the container with the hayfever,
 * UV index or generic category fragment, keyed by the city ID of the shared sCurrentLocation. Each
 * resume refreshes the city and country header, and tapping the city opens the favourites screen.
 */
package com.ixtafen.weeronline.recreation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

public class RecreationActivity extends AbstractActivity implements RecreationListener, View.OnClickListener {

	/**
	 * Only the city container registers this listener (in onResume), so every click here opens the
	 * favourites screen to change location.
	 */
	@Override
	public void onClick(View v) {
		Intent favoritesIntent = new Intent(this, FavoritesActivity.class);
		startActivity(favoritesIntent);
	}
	
	@Override
	public void onRecreationSelected(RecreationTypeModel selectedRecreation) {
		MeasurementHelper.logFlurry(selectedRecreation.getRecreationName());
		
    	// The choice compares the visible, localized name with string resources, so the hayfever
    	// and UV rows must carry exactly those names; any other name goes to the category
    	// fragment.
    	if(selectedRecreation.getRecreationName().equals(getString(R.string.hayfever))) {
    		swapHayfeverFragment(sCurrentLocation.getCityID());
    	} else if(selectedRecreation.getRecreationName().equals(getString(R.string.uv_index))) {
    		MeasurementHelper.logFlurry("ZonkrachtViewController");
    		swapUVIndexFragment(sCurrentLocation.getCityID());
    	} else {
    		swapCategoryFragment(selectedRecreation);
    	}
	}

	private void swapCategoryFragment(RecreationTypeModel selectedRecreation) {
		Fragment fragment = CategoryFragment.newInstance(selectedRecreation, sCurrentLocation.getCityID());
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.fragment_container, fragment);
    	// Adding to the back stack lets Back return to the recreation list.
    	ft.addToBackStack(null);
    	ft.commit();
	}
	
	private void swapHayfeverFragment(String cityID) {
		Fragment fragment = HayfeverFragment.newInstance(cityID);
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.fragment_container, fragment);
    	ft.addToBackStack(null);
    	ft.commit();
	}
	
	/**
	 * The list is the root screen and is not put on the back stack, so Back from it leaves the
	 * activity.
	 */
	private void swapRecreationFragment(String cityID) {
		Fragment fragment = RecreationFragment.newInstance(cityID);
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.fragment_container, fragment);
    	ft.commit();
	}
	
	private void swapUVIndexFragment(String cityID) {
		Fragment fragment = UVIndexFragment.newInstance(cityID);
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.fragment_container, fragment);
    	ft.addToBackStack(null);
    	ft.commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recreation);

		MeasurementHelper.logFlurry("RecreatieViewController");

		View closeButton = findViewById(R.id.topbar_button);
		closeButton.setVisibility(View.GONE);

		swapRecreationFragment(sCurrentLocation.getCityID());
	}

	/**
	 * Leaving out the super call means no view or fragment state is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// startTimer and logTime bracket the header setup under the same key, so the duration of
		// that setup can be measured.
		startTimer(getClass().getName() + " onResume");
		
		final TextView cityName = (TextView) findViewById(R.id.city);
		// Html.fromHtml decodes entities in the stored names before they become plain text, and
		// the localized "change" label is appended to the city.
		cityName.setText(Html.fromHtml(sCurrentLocation.getCityName()).toString() + " " + getString(R.string.change));
		View cityNameContainer = findViewById(R.id.city_container);
		cityNameContainer.setOnClickListener(this);

		final TextView country = (TextView) findViewById(R.id.country);
		country.setText(Html.fromHtml(sCurrentLocation.getCountryName()).toString());
		
		logTime(getClass().getName() + " onResume");
	}
}
