package com.ixtafen.weeronline;

import android.content.Intent;
import android.os.Bundle;

import com.ixtafen.weeronline.forecast.ForecastActivity;

/**
 * @brief Diverts users to the appropriate activity when opening the application
 */
public class IntermissionActivity extends AbstractActivity {

    /**
     * @brief Initializes the activity.
     *
     * @param savedInstanceState Saved instance bundle (used when orientation changed)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The selection dialog opens on a fresh start; a recreated activity keeps the one already
        // open. This activity only moves on once a location is chosen.
        if (savedInstanceState == null) {
            init();
        }
    }

    /**
     * @brief Opens the location selection dialog.
     */
    protected void init()
    {
        Intent intent = new Intent(this, LocationSelectionDialog.class);
        startActivityForResult(intent, Constants.SELECT_LOCATION);
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case Constants.SELECT_LOCATION:
                // A cancelled selection does nothing and leaves this activity open.
                if (resultCode == RESULT_OK)
                {
                    // A RESULT_OK reply must carry the chosen LocationModel under LOCATION_TAG.
                    LocationModel location = data.getExtras().getParcelable(Constants.LOCATION_TAG);
                    // The location is marked preferred before it is saved, so the stored copy
                    // carries the flag.
                    location.setPreferred(true);
                    saveLocation(this, location);
                    sCurrentLocation = location;

                    Intent intent = new Intent(this, ForecastActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    // Finishing here means Back from the forecast does not return to this screen.
                    finish();
                }
                break;
        }
    }
}
