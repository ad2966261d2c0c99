/*
 * Shared string tags, keys and one request code; SELECT_LOCATION and LOCATION_TAG pair the
 * location-selection request with the extra that returns the chosen location.
 */
package com.ixtafen.weeronline;

public class Constants {
    public static final String TAG="WEERONLINE";
    public static final String FORECASTS_TAG = "FORECASTS";
    public static final String THREE_HOUR_INTERVAL = "3H";
    public static final String TWENTYFOUR_HOUR_INTERVAL="1D";

    public static final String SHARED_PREFS_KEY = "SHARED_PREFS_WEERONLINE_DATASTORAGE";

    public static final String C2DM_TAG="C2DM";

    public static final int SELECT_LOCATION = 0;

    public static final String LOCATION_TAG = "LOCATION";

    
    public static final String FONS_TAG = "FONSO";

}
