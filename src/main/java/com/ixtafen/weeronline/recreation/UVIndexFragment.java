/*
 * Shows a list of at most five days of UV index forecast. onCreate shows a list saved under the
 * current city's filename, or starts a LoadUVIndex when none is saved. onResume always starts a
 * fresh load. The task fetches details off the UI thread only when the device is connected, and
 * records the outcome in INTERNET_CONNECTION. It saves a non-null result under the filename
 * captured when it started, then calls setupStuff, which sets a UVIndexAdapter or shows a toast.
 * Both statics are shared by every instance.
 */
package com.ixtafen.weeronline.recreation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.network.APIHelper;

import java.util.ArrayList;
import java.util.List;

public class UVIndexFragment extends ListFragment {

	private static final String CITY_ID_KEY = "city_id";
    /**
     * Static, so it is shared by all instances. It is set in onCreate and onResume from the
     * current city before any load task starts; each task keeps the name it started with.
     */
    static String UV_INDEX_FILENAME;
    /**
     * Written by each load task and read by setupStuff to pick which toast to show when there is
     * no data.
     */
    static boolean INTERNET_CONNECTION = true;

    static Fragment newInstance(String cityID) {
    	
        return new UVIndexFragment();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A transparent cache hint keeps the list from painting a solid background while it
        // scrolls.
        getListView().setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the task is created, because LoadUVIndex copies UV_INDEX_FILENAME
        // when it is constructed.
        UV_INDEX_FILENAME = "weatherdetails12h_" + AbstractActivity.sCurrentLocation.getCityID();

        // Null when nothing has been saved for this city yet.
        ArrayList<DayModel> forecast = (ArrayList<DayModel>) AbstractActivity.loadArrayList(getActivity().getApplicationContext(), UV_INDEX_FILENAME);

        if (forecast == null){
            new LoadUVIndex(getActivity(), AbstractActivity.sCurrentLocation.getCityID()).execute();
        } else {
            // ListFragment keeps an adapter set before the list view exists and applies it once
            // the list is created.
            setupStuff(forecast);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    	View resultView = inflater.inflate(R.layout.uv_index, container, false);
    	
    	((TextView) resultView.findViewById(R.id.topbar_title)).setText(R.string.uv_index);
    	
    	return resultView;
    }
    
    
    @Override 
    public void onResume(){
    	super.onResume();
    	
    	// Reset here so the new task captures the current city. onResume follows onCreate, so on
    	// first display this load runs as well as whatever onCreate did.
    	UV_INDEX_FILENAME = "weatherdetails12h_" + AbstractActivity.sCurrentLocation.getCityID();
    	new LoadUVIndex(getActivity(), AbstractActivity.sCurrentLocation.getCityID()).execute();
    }
    
    /**
     * A null list means the load failed. The toast text then depends on INTERNET_CONNECTION as the
     * last task set it.
     */
    void setupStuff(ArrayList<DayModel> dayModelList){
    	
        // A load task can end after the user left, when there is no activity to show anything in.
        if (getActivity() == null) {
            return;
        }
        if (dayModelList != null) {
            // At most the first five days; the adapter reads through this view of dayModelList.
            List<DayModel> daySymbolList = dayModelList.subList(0, Math.min(5, dayModelList.size()));

            UVIndexAdapter adapter = new UVIndexAdapter(getActivity(), daySymbolList);
            setListAdapter(adapter);
        } else {
            
        	if(!INTERNET_CONNECTION){
        		Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(getActivity(), getActivity().getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
        	}
        }
    }
    
    
    /**
     * An inner class, so its onPostExecute can call setupStuff on the fragment that started it.
     */
    class LoadUVIndex extends LoadTask<Void, Void, ArrayList<DayModel>>{
    	// The name set when this load started; another place's load may set another before it ends.
    	private String mFileName = UV_INDEX_FILENAME;

    	LoadUVIndex(Context context, String cityID){
    		super(context, context.getResources().getString(R.string.loading_message));
    	}
    	@Override
    	protected ArrayList<DayModel> doInBackground(Void...arg0){
    		
	    	ArrayList<DayModel> forecast12h = null;
	    	
	    	// context is a field inherited from LoadTask. The city is read from sCurrentLocation
	    	// when the task runs.
	    	if(AppStatus.getInstance(context).isConnected()){
	    		INTERNET_CONNECTION = true;
	        	forecast12h = APIHelper.getWeatherDetails(context, AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCityID(), "1D", "0", "13");
	    	} else {
	    		// Offline, forecast12h stays null, and setupStuff then shows the no-internet
	    		// toast.
	    		INTERNET_CONNECTION = false;
	    	}
	    	
	    	return forecast12h;
    	}
    	
    	@Override
    	protected void onPostExecute(ArrayList<DayModel> result){
    		super.onPostExecute(result);
    		
    		if(result != null){
    			// Only a non-null result is saved, so a failed load leaves any earlier file in
    			// place.
    			AbstractActivity.saveArrayList(context, result, mFileName);
    			setupStuff(result);
    		} else {
    			setupStuff(null);
    		}
    	}
    }

    
}
