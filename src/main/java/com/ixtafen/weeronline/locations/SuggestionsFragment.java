/*
 * Loads nearby places as suggestions and shows them as a list. updateSuggestions starts a
 * background task that resolves the device position to a place through the API, fetches nearby
 * places for it, drops duplicates, then on the main thread removes the given favorites and shows
 * the rest. The static INTERNET_CONNECTION flag carries the connection result from the background
 * step to onPostExecute, which uses it to pick which toast to show when there is no result.
 * Tapping a row removes it from the list and hands it to the host's addFavorite.
 */
package com.ixtafen.weeronline.locations;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.LocationHandler;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.network.APIHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment that shows location suggestions in a list.
 * 
 *
 */
public class SuggestionsFragment extends ListFragment {
	
	/**
	 * The same list object is given to mAdapter in onPostExecute, so removing from it and
	 * notifying the adapter updates the rows.
	 */
	ArrayList<LocationModel> mSuggestions = new ArrayList<LocationModel>();
	SuggestionAdapter mAdapter;
	
	//Whether an Internet connection was available at the last check
	static boolean INTERNET_CONNECTION = true;
	/**
	 * Set in onAttach, so the host activity must implement LocationListener or attaching fails.
	 */
	private LocationListener mListener;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (LocationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                + " must implement LocationListener");
        }
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

		LocationModel suggestion = mSuggestions.get(position);
		
		//remove selected suggestion from the list
		mSuggestions.remove(suggestion);
		
		// Needed because the adapter's list shrank; without it the removed row would stay on
		// screen.
		mAdapter.notifyDataSetChanged();
		
		//add selected suggestion to favorites
		mListener.addFavorite(suggestion);
	}
	
	class GetSuggestions extends AsyncTask<Void,Void,ArrayList<LocationModel>>{
		private Context mContext;
		private List<LocationModel> mCities;
		
		GetSuggestions(Context context, List<LocationModel> cities){
			mContext = context;
			mCities = cities;
		}

		@Override
		protected ArrayList<LocationModel> doInBackground(Void... params) {
			// Stays null only when offline, which makes onPostExecute show the no-connection
			// toast.
			ArrayList<LocationModel> suggestions = null;
	    	
	    	//Get the current location
	    	Location currentLocation = LocationHandler.getCurrentLocation();
    		
	    	//Check if Internet connection is available
		    if( AppStatus.getInstance(mContext).isConnected() ){
		    	// Once connected, an empty list is returned even if both lookups fail, so the
		    	// screen shows no rows and no toast.
		    	suggestions = new ArrayList<LocationModel>();
		    	
		    	//Internet connection is ok
		    	INTERNET_CONNECTION = true;
		    	
		    	//Get current location
		        LocationModel location = APIHelper.getCurrentLocation(mContext, AbstractActivity.sFormat, String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()));
								
				//Remove duplicate locations
				Set <LocationModel> hs = new LinkedHashSet<LocationModel>();
				
				if(location != null){
					//Get nearby cities
					ArrayList<LocationModel> suggestionList= APIHelper.getNearbyLocations(mContext, AbstractActivity.sFormat,
					location.getCityID(), "20");
					
					if(suggestionList != null){
						// LinkedHashSet keeps the API order while dropping entries that
						// LocationModel's equals and hashCode treat as the same.
						hs.addAll(suggestionList);
						suggestions = new ArrayList<LocationModel>(hs);
					}
				}
		    } else { //No Internet connection
		    	
	        	INTERNET_CONNECTION = false;
		    }
		    
		    return suggestions;
		}
		
		 @Override
		 protected void onPostExecute(ArrayList<LocationModel> result) {
	        super.onPostExecute(result);
	        
            if(result != null){
            	//remove favorite cities from suggestions
    	    	for (LocationModel city : mCities){
    	    		// remove(Object) drops the first entry equal to each favorite, so matching
    	    		// depends on LocationModel's equals.
    	    		result.remove(city);
    	    	}
            	
    	    	//show suggestions in list form
            	mSuggestions = result;
            	mAdapter = new SuggestionAdapter(mContext, result);
        		setListAdapter(mAdapter);
            }
            else {
    	    	//check co Internet connection
    	    	if(!INTERNET_CONNECTION){
    	    		Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
    	    	}
    	    	else{					    	    		
    	    		Toast.makeText(mContext, mContext.getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
    	    	}
            }
		 }
	}
	
	/**
	 * Starts the loading of suggestions
	 * 
	 * @param cities
	 * 			List of cities
	 */
	public void updateSuggestions(List<LocationModel> cities){
		// The cities list is kept by reference and only read later, in onPostExecute on the main
		// thread.
		new GetSuggestions(getActivity(), cities).execute();
	}
}
