package com.ixtafen.weeronline.locations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Contains the logic for the favorites overview screen.
 * 
 *
 */
public class FavoritesFragment extends ListFragment {

	private LocationListener mListener;
	private String mSelectedId;

    /**
     * Menu item ID for the delete entry. onContextItemSelected matches on it.
     */
    protected static final int CONTEXTMENU_DELETEITEM = 5;
	
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected. 0 means no deletable row,
	 * because row 0 holds the preferred city.
	 */
	private int mSelectedItemPos;
	
	private ArrayList<LocationModel> mCities;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Makes a long press on a row open the context menu.
	    registerForContextMenu(getListView());
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement LocationListener. Otherwise attaching fails with a
        // readable message.
        try {
            mListener = (LocationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                + " must implement LocationListener");
        }
    }

	/**
	 * Deletes the row saved by onCreateContextMenu. The preferred city is refused with a toast.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch(item.getItemId()) {
				
			case CONTEXTMENU_DELETEITEM:
				
				//check if there is an row selected
				if(mSelectedItemPos != 0) {
					LocationModel loc = mCities.get(mSelectedItemPos);
		    		
					//check if location is favorite
		    		if(loc.isPreferred()) {
		    			
		    			//display alert when trying to delete favorite
		    			Toast.makeText(getActivity(), getString(R.string.deselect_this_city), Toast.LENGTH_SHORT).show();
		    			return true;
		    		}
		    		else {
		    			
		    			//remove location from favorites
		    			mListener.deleteFavorite(loc);
		    			
		    			//add location as suggestion
		            	mListener.updateSuggestions(mCities);
		    		}	
				}
			
			// Returns false even after a delete, so normal menu processing continues.
			return false;
			
			default:
		    	return false;
		}

	}
	
	@Override
	   public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {

	            super.onCreateContextMenu(menu, v, menuInfo);

	            //cast to right info type
	            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo ) menuInfo;

	            //get adapter view item and location
	            int clickedItem = info.position;
	    		//check if selected item is not GPS location
	    		if(clickedItem != 0){
	    			LocationModel loc = mCities.get(clickedItem);
	    						    			
	    			if(!loc.getCityID().equals("0") && !loc.getCityID().equals("-1")){
	    				
	    				//save selected item position
		    			mSelectedItemPos = clickedItem;	
		    				
		    			//create menu
			            menu.clearHeader();
			            menu.add(0, CONTEXTMENU_DELETEITEM, 0, getActivity().getString(R.string.delete_title));
	    			}
	    		}
	   }
	
	/**
	 * Sort the cities and add divider + add new favorite button
	 */
	void sortFavorites(){
		
		//define list of cities
		List<LocationModel> orginalCities = new ArrayList<LocationModel>();
		
		// Rebuilds the list as preferred city, divider, add button, then the other cities by name,
		// ignoring case. Example: [Utrecht, Zwolle, Amsterdam] becomes [Utrecht, divider, add,
		// Amsterdam, Zwolle]. mCities must be non-null and non-empty, because the add button is
		// inserted at index 2.
		if(mCities != null){
			if(mCities.size() > 0){
				//get preferred city
				LocationModel prefCity = mCities.remove(0);
				    		
				//copy cities to new list
				for(LocationModel loc : mCities){
					// Old sentinel rows are dropped, so a second pass does not duplicate them.
					if(!(loc.getCityID().equalsIgnoreCase("-1") || loc.getCityID().equalsIgnoreCase("0"))){
						orginalCities.add(loc);
					}
				}
		    		
				//sort the cities by name
				Collections.sort(orginalCities, new Comparator<LocationModel>() {
					 @Override
					 public int compare(LocationModel left, LocationModel right) {
					  //sort cities by name
					  return left.getCityName().compareToIgnoreCase(right.getCityName());
					 }
				});
		    	
				//set preferred city as first location in the list
				mCities.clear();
			    		
				//create dummy divider location
				LocationModel divider = new LocationModel();
				divider.setCityID("-1");
					    		
				//add preferred city and divider location to list on top
				mCities.add(prefCity);
				mCities.add(divider);
				    		
				//add sorted cities to the list
				for(LocationModel loc : orginalCities){
					mCities.add(loc);
				}			
	    		}
		}
		
		//create dummy add new location 
		LocationModel addNewLocation = new LocationModel();
		addNewLocation.setCityID("0");
		
		//add new location button at third position
		mCities.add(2, addNewLocation);
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		//check if a divider has NOT been clicked
		if(!mCities.get(position).getCityID().equals("-1")){
			
			//check if new location button is clicked
			if(mCities.get(position).getCityID().equals("0")){
				//start locations activity
				startActivityForResult (new Intent (getActivity(), LocationsActivity.class), 23);		
			} else {
				//update favorites
				mListener.changeFavorite(mCities.get(position), position);
			}
		} 
	}
	
	/**
	 * Set up favorites listview
	 * @param cities	List of currently selected cities
	 */
	void setFavorites(List<LocationModel> cities){
		// A copy, so the sentinel rows added by sortFavorites never reach the caller's list.
		mCities = new ArrayList<LocationModel>();

		for(LocationModel loc : cities){
    		mCities.add(loc);    		
	    }

		//sort cities and add additional row
		sortFavorites();
		
		//set data in token list view
	    setListAdapter(new FavoriteAdapter(getActivity(), mCities));
	    
	    //check for new favorite and send it to activity
    	if(mSelectedId != null && mSelectedId.length() > 0){
    		for(int i=0; i<mCities.size(); i++){
    			if(mCities.get(i).getCityID().equalsIgnoreCase(mSelectedId)) {
    				mSelectedId = "";
    				mListener.changeFavorite(mCities.get(i), i);
    				break;
    			}
    		}
    	}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "selected" extra may be null when nothing was added. setFavorites then skips the
        // lookup.
        if(requestCode == 23 && Activity.RESULT_OK == resultCode){
        	mSelectedId = data.getStringExtra("selected");
     	}
    }
    
}
