package com.ixtafen.weeronline.locations;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.LocationHandler;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;

import java.util.List;

/**
 * Controller for the favorites overview. Handles all user actions and takes care of the data
 * that is stored on the device.
 *  
 *
 */
public class FavoritesActivity extends AbstractActivity implements com.ixtafen.weeronline.locations.LocationListener {

	/**
	 * Set only by changeFavorite. It decides whether going back returns RESULT_OK or
	 * RESULT_CANCELED.
	 */
	private boolean mWasTouched = false;
	private FavoritesFragment mFavoritesFragment;

	@Override
    public void onBackPressed() {
	    Intent i = new Intent();
        if (mWasTouched){
            setResult(Activity.RESULT_OK, i);  
        }
        else{
            setResult(Activity.RESULT_CANCELED, i);  
        }
        super.onBackPressed();
    }	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //log location screen for analytics
        MeasurementHelper.logFlurry("PlaatsenViewController");
	
        //set layout
		setContentView(R.layout.favorites);
        
        //determine the current location
        new LoadLocationTask().execute();		
	}
    
	/**
	 * The fragment is refilled from sCities on every resume, so cities added in LocationsActivity
	 * appear when that screen closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//Get fragment
		mFavoritesFragment = (FavoritesFragment) getSupportFragmentManager().findFragmentById(R.id.favorites_fragment);	
		//Add favorites data to the fragment
		mFavoritesFragment.setFavorites(sCities);
	}

	 /**
     * Task that gets the current location based on the GPS coordinates.
     *
     */
    class LoadLocationTask extends AsyncTask<Void, Void, LocationModel> {
		
		/**
		 * Runs on the UI thread. A null result is stored as is, which FavoriteAdapter treats as no
		 * GPS location.
		 */
		@Override protected void onPostExecute(LocationModel result) {
	         super.onPostExecute(result);
	         
	         //pass current location to abstract handler
	         AbstractActivity.sGpsLocation = result;
	         // While the screen is there, its rows are filled anew, so the device's place gets its mark.
	         if (mFavoritesFragment != null && mFavoritesFragment.isAdded()) {
	             mFavoritesFragment.setFavorites(sCities);
	         }
	    }
	    
	    /**
	     * Runs off the main thread, so the location lookup and network call do not block the UI.
	     */
	    @Override
         protected LocationModel doInBackground(Void... params) { 
        	   //get GPS coordinates
	           Location loc = LocationHandler.getCurrentLocation();
	           
	           //find best matching location based on GPS coordinates
	           return APIHelper.getCurrentLocation(getApplicationContext(), AbstractActivity.sFormat, String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
         }
    }
    
	/**
	 * Order is in-memory list, then storage, then a fragment refresh so the new row is displayed.
	 */
	@Override
	public void addFavorite(LocationModel newFavorite) {
		//add new location to the favorites list
		sCities.add(newFavorite);
		
		//add new favorite to the storage
		WeerOnlineDataStorage.getInstance(this).insertLocation(newFavorite);
				
		//set data to the favorites fragment
		mFavoritesFragment.setFavorites(sCities);
	}

	@Override
	public void deleteFavorite(LocationModel locToRemove) {
		
        // Only the first matching entry is removed.
        for(int i=0; i<sCities.size(); i++) {
            if(sCities.get(i).getCityID().equals(locToRemove.getCityID())) {
            	//remove location
            	sCities.remove(i);
                break;
            }
        }
        
        //remove location from the favorites storage
        WeerOnlineDataStorage.getInstance(this).deleteLocation(locToRemove.getCityID());
        
        // When one city is left, it becomes the preferred city, is persisted and becomes
        // sCurrentLocation.
        if (sCities.size() == 1) {
            LocationModel loc = sCities.get(0);
            loc.setPreferred(true);
            
            //change preffered location
            WeerOnlineDataStorage.getInstance(this).updateLocation(loc);            
            sCurrentLocation = loc;
        }
        
        //set data to the favorites fragment
		mFavoritesFragment.setFavorites(sCities);
	}
	
	/**
	 * Divider rows ("-1") are ignored. Every city's preferred flag is rewritten and saved, and the
	 * chosen city moves to the top. Example: [A, B, C] with C chosen gives flags false, false,
	 * true. C is removed at index 2 and reinserted at 0, giving [C, A, B].
	 */
	@Override
	public void changeFavorite(LocationModel newFavorite, int index){
		mWasTouched = true; 
		
		//add new location to the favorites list in the right place		
		if(!newFavorite.getCityID().equals("-1")){
	    		// Stays 0 when no entry matches, in which case the current first entry is removed.
	    		int prevCurrentLocation = 0;
	            for(int i=0; i<sCities.size(); i++){
	            	if(sCities.get(i).getCityID().equals(newFavorite.getCityID())){
		            	sCities.get(i).setPreferred(true);
		            	prevCurrentLocation = i;
	            	}
		            else{
		            	sCities.get(i).setPreferred(false);
		            }
	            	
	            	//update favorites in storage
			        WeerOnlineDataStorage.getInstance(this).updateLocation(sCities.get(i));
	            }
	            sCurrentLocation = newFavorite;
	            
	            //remove city from old place
	            sCities.remove(prevCurrentLocation);
	            
	            //display city on top of the favorites list
	            sCities.add(0, newFavorite); 
								
				//set data to the favorites fragment
			    mFavoritesFragment.setFavorites(sCities);	     	    
	    }
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
        
		// This broadcast is sent whenever the screen is destroyed, whether or not anything
		// changed.
		sendBroadcast(new Intent("com.ixtafen.weeronline.intent.action.LOCATION"));
	}
	
	/**
	 * Intentionally empty. FavoritesFragment still calls this after every delete.
	 */
	@Override
	public void updateSuggestions(List<LocationModel> mCities) {
		//do nothing (dummy)
	}
}
