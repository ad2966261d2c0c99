package com.ixtafen.weeronline.weather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import com.ixtafen.weeronline.DayModel;

import java.util.ArrayList;

public class FortnightListFragment extends ListFragment {
    

    /**
     * The forecasts travel in the arguments so a recreated fragment gets them back.
     */
    static Fragment newInstance(ArrayList<DayModel> forecasts) {
    	Bundle bundle = new Bundle();
    	bundle.putParcelableArrayList("FORECASTS", forecasts);
    	
        FortnightListFragment forecastListFragment = new FortnightListFragment();
        
        forecastListFragment.setArguments(bundle);
        return forecastListFragment;
    }
    

 

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ArrayList<DayModel> forecasts = null;
            
            if (getArguments() != null) {
            	forecasts = getArguments().getParcelableArrayList("FORECASTS");
            }
            
            if (forecasts != null) {
            	// The empty DayModel fills the banner slot at position 3. The list needs at least
            	// 3 entries, or add() throws IndexOutOfBoundsException. It goes into a copy, so a
            	// recreated fragment and the caller keep the list as given.
            	forecasts = new ArrayList<DayModel>(forecasts);
            	forecasts.add(3, new DayModel());
            	setListAdapter(new FortnightForecastAdapter(getActivity(), forecasts));
            } else {
            	// Without forecasts the list shows nothing.
            	setListAdapter(new FortnightForecastAdapter(getActivity(), new ArrayList<DayModel>()));
            }
        			
        }

        
        public void refresh(ArrayList<DayModel> forecasts) {
        	// The same banner slot at position 3 as in onCreate.
        	forecasts.add(3, new DayModel());
        	setListAdapter(new FortnightForecastAdapter(getActivity(), forecasts));
        }
}
