package com.ixtafen.weeronline.locations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AutoCompleteTextViewAdapter;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Search and suggestion screen for adding favorites. It returns the ID of the last added city as
 * "selected".
 */
public class LocationsActivity extends AbstractActivity implements
		com.ixtafen.weeronline.locations.LocationListener,
		AdapterView.OnItemClickListener, View.OnKeyListener {

	private SuggestionsFragment mSuggestionsFragment;
	private String mSelected;
	private AutoCompleteTextView mTextView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * mSelected is overwritten on every add, so only the most recently added city is returned to
	 * the caller.
	 */
	@Override
	public void addFavorite(LocationModel newFavorite) {
		// add new location to the favorite list
		sCities.add(newFavorite);
		
		//log adding location for Flurry mobile analytics
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("City Name", newFavorite.getCityName());
		MeasurementHelper.logFlurry("AddNewCityViewController", map);
		
		//add new favorite to the storage
		WeerOnlineDataStorage.getInstance(this).insertLocation(newFavorite);
		
		// show alert when new favorite is added
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.locations));
		alertDialog.setMessage(String.format(
				getResources().getString(R.string.was_added_to_favorites),
				Html.fromHtml(newFavorite.getCityName())));
		// The single button only dismisses the dialog.
		alertDialog.setButton(getString(R.string.ok_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						alertDialog.cancel();
					}
				});
		
		//put new favorite in activity response to show it on front page
		mSelected = newFavorite.getCityID();
		alertDialog.show();

		List <LocationModel> sortList = new ArrayList<LocationModel>();
		sortList.add(newFavorite);
		WeerOnlineDataStorage.getInstance(this).getFavoritesData(getApplication(), sortList);
	}

	@Override
	public void deleteFavorite(LocationModel locationModel) {
		// Do nothing (dummy)
	}

	@Override
	public void changeFavorite(LocationModel newFavorite, int index) {
		// Do nothing (dummy)
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int index, long id) {
		// get item
		LocationModel currentLocation = (LocationModel) av
				.getItemAtPosition(index);

		// Cities already in favorites, by city ID, are ignored. The keyboard and text then stay as
		// they are.
		if (!isInFavorites(currentLocation)) {
			// add location to favorites
			addFavorite(currentLocation);
			
			//hide keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);

			//empty text field
			mTextView.setText("");
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;

		// Enter adds the first autocomplete entry. The key counts as handled only when a city is
		// actually added, otherwise it passes on.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			//get adapter 
			AutoCompleteTextViewAdapter adapter = (AutoCompleteTextViewAdapter)mTextView.getAdapter();
			// With no autocomplete entries, Enter does nothing here.
			if(adapter != null && adapter.getCount() > 0){			
				//get first location
				LocationModel currentLocation = adapter.getItem(0);
				
				if (!isInFavorites(currentLocation)) {
					//add location to favorites
					addFavorite(currentLocation);
						
					//hide keyboard	
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);

					//empty text field
					mTextView.setText("");
					
					handled = true;
				}
			}
		}
		return handled;
	}

	@Override
	public void updateSuggestions(List<LocationModel> mCities) {
		mSuggestionsFragment.updateSuggestions(mCities);
	}

	@Override
	public void onCreate (Bundle b){
		super.onCreate(b);
		
		//Get laoyut
		setContentView(R.layout.locations);

		//Get fragment from layout
		mSuggestionsFragment = (SuggestionsFragment)getSupportFragmentManager().findFragmentById(R.id.suggestions_fragment);
		
		//Load suggestions for the current favorites
		updateSuggestions(sCities);
		
		mTextView = (AutoCompleteTextView)findViewById(R.id.select_location_view);
		mTextView.setOnItemClickListener(this);
		mTextView.setOnKeyListener(this);
		mTextView.setAdapter(new AutoCompleteTextViewAdapter(this, R.layout.location_selection_listitem, sCities));
		
		//keyboard should be hidden start when entering this activity
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * super is not called, so the framework saves no view or fragment state for this screen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		//Do nothing
	}
	
	/**
	 * Checks if the given Location is already in favorites
	 * @param currentLocation	Given location
	 * @return
	 * 			<code>true</code> if the location is already in favorites, otherwise <code>false</code>
	 */
	private boolean isInFavorites(LocationModel currentLocation){
		boolean isInFavorites = false;
		for (LocationModel city : sCities) {
			// Compared by city ID string with equals.
			if (city.getCityID().equals(currentLocation.getCityID())) {
				isInFavorites = true;
				break;
			}
		}
		
		return isInFavorites;
	}
	
    @Override
    public void onBackPressed() {
	    Intent i = new Intent();
	    i.putExtra("selected", mSelected);
        // Always RESULT_OK, even when nothing was added and mSelected is null.
        setResult(Activity.RESULT_OK, i);  
        super.onBackPressed();
    }	
}
