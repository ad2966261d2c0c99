/*
 * Runs a location picker screen where the user either types a place into an autocomplete field or
 * taps an entry in a short list of cities. Every successful pick goes through returnResult, which
 * hands the chosen LocationModel back to the calling activity and closes this one. Before any
 * layout is inflated, the resource locale is switched to match the app flavor and a measurement
 * session is opened; onStop closes that session. Picking the current-location entry is special:
 * the device coordinates are resolved over the network first, and if that fails a toast is shown
 * and the screen stays open.
 */
package com.ixtafen.weeronline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;

import de.infonline.lib.IOLEventType;

import java.util.Locale;

public class LocationSelectionDialog extends FragmentActivity
{
	AutoCompleteTextView mTextView;
	ListView mListView;
	/**
	 * Static, so its value is shared by all instances and lasts between them; only the list click
	 * handler writes it, and it does so just before the toast choice reads it.
	 */
	static boolean INTERNET_CONNECTION = true;
	
	/**
	 * Overwrites the locale in the activity's Resources configuration, so strings and layouts
	 * resolved after this call use the new language, e.g. "nl" or "de".
	 */
	private void changeAppLanguage(String lang){
		Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, dm);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        /*
         * Switch the language for the currently active flavor
        */
        if(MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_WEERONLINE)){
        	changeAppLanguage("nl");
        } else if(MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_FOCUS)){
        	changeAppLanguage("de");
        } else if(MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_METEOVISTA)){
        }
        MeasurementHelper.startSession(this);
		MeasurementHelper.logIVW(IOLEventType.ViewAppeared, "fol_wetter_aa_1-1-1-2-2-1-2-1");

    	
        setContentView(R.layout.location_selection);
        setTitle(R.string.select_location_title);
        MeasurementHelper.logFlurry("AlertViewController");
        mTextView = (AutoCompleteTextView) findViewById(R.id.select_location_view);
        
        // A tapped suggestion is returned at once; the cast holds because the adapter set below
        // holds LocationModel items.
        mTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                LocationModel location = (LocationModel) adapterView.getItemAtPosition(position);
                returnResult(location);
            }
        });
        
        mTextView.setOnKeyListener(new View.OnKeyListener()
        {   
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean consumed = false;
                // Only the key-down of Enter acts, and it takes the first suggestion. With no
                // adapter or an empty suggestion list the key is not consumed, so the view handles
                // it as usual.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ListAdapter adapter = mTextView.getAdapter();
                    if(adapter != null) {
                        int size = adapter.getCount();
                        if(size > 0) {
                            // select first item in list
                            LocationModel location = (LocationModel) adapter.getItem(0);
                            returnResult(location);
                            consumed = true;
                        }
                    }
                }
                return consumed;
            }
        });
        
        ArrayAdapter<LocationModel> adapter = new AutoCompleteTextViewAdapter(this, R.layout.location_selection_listitem, null);
        mTextView.setAdapter(adapter);
        
        mListView = (ListView) findViewById(R.id.location_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                LocationModel location = (LocationModel) adapterView.getItemAtPosition(position);
                // The current-location entry is recognised only by its localized label, so that
                // list entry must carry exactly this string as its city name.
                if(location.getCityName().equals(getString(R.string.current_location_city))) {
                    // overwrite model for current location
                    Location current = LocationHandler.getCurrentLocation();
                    if(AppStatus.getInstance(LocationSelectionDialog.this).isConnected()) {
                    	INTERNET_CONNECTION = true;
                    	 // The lookup is a synchronous call inside the click handler. Latitude and
                    	 // longitude go in as strings built by concatenation, and the returned
                    	 // model replaces the placeholder entry.
                    	 location = APIHelper.getCurrentLocation(LocationSelectionDialog.this, AbstractActivity.sFormat, ""+current.getLatitude(), ""+current.getLongitude());
					} else {
						INTERNET_CONNECTION = false;
						location = null;
					}
                }
                // location is null only for the current-location entry, when offline or when the lookup
                // returned nothing. INTERNET_CONNECTION picks the message.
                if(location != null) {
                    returnResult(location);
                } else {
                    if (!INTERNET_CONNECTION) {
                    	Toast.makeText(LocationSelectionDialog.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(LocationSelectionDialog.this, getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        // remove string for current location if default location is used
        if(LocationHandler.isDefaultLocation() && AbstractActivity.sShortCityList.get(0).getCityName().equals(getString(R.string.current_location_city))){
        	AbstractActivity.sShortCityList.remove(0);
        }
        
        // simple_list_item_1 shows each LocationModel through its toString().
        mListView.setAdapter(new ArrayAdapter<LocationModel>(this, android.R.layout.simple_list_item_1, AbstractActivity.sShortCityList));
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(LocationSelectionDialog.this);
                builder.setTitle(R.string.no_information_available);
                builder.setMessage(R.string.select_other_location);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener()
                {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                         removeDialog(id);
                     }
                });
                builder.show();
                break;
        }
        return null;
    }
    
    /**
     * Stores the model as a Parcelable under Constants.LOCATION_TAG, sets RESULT_OK and finishes,
     * so the caller gets the pick in onActivityResult.
     */
    void returnResult(LocationModel location)
    {
        Bundle b = new Bundle();
        b.putParcelable(Constants.LOCATION_TAG, location);
        Intent data = new Intent();
        data.putExtras(b);
        
        setResult(RESULT_OK, data);
        finish();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        MeasurementHelper.onActivityStart(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Ends the measurement session opened in onCreate, right after reporting the activity
        // stop.
        MeasurementHelper.onActivityStop();
        MeasurementHelper.terminateSession(this);
    }
}
