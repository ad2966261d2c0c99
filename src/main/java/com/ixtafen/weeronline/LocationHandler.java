package com.ixtafen.weeronline;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * @brief Is a static class that handles the locating. Retrieves locations.
 */
public class LocationHandler
{
    /**
     * Last location received. It stays null until a provider reports, and then getCurrentLocation
     * falls back to fixed coordinates.
     */
    static Location sLocation;

    private static LocationManager sLocationManager;

    private static String sProvider;

    static Context sContext;

    /**
     * @brief Listener that waits for the location.
     *
     * Stores every new location it receives.
     */
    private static LocationListener sLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location)
        {
            sLocation = location;
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Toast.makeText(sContext, "Disenabled provider " + provider, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Toast.makeText(sContext, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    };

    /**
     * @brief Informs if the default location is in use.
     *
     * @return boolean True if no location is known. False if not.
     */
    public static boolean isDefaultLocation()
    {
        if (sLocation == null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * @brief Returns the current location.
     *
     * Returns the current location. If there is no current location,
     * returns default location.
     *
     * @return Location The current location or default location if none available.
     */
    public static Location getCurrentLocation()
    {
        // A fresh object holding only latitude and longitude, so callers cannot change sLocation
        // through it.
        Location retVal = new Location("");

        if (sLocation != null){
            retVal.setLatitude(sLocation.getLatitude());
            retVal.setLongitude(sLocation.getLongitude());

            return retVal;
        }

        retVal.setLatitude(52.373308);
        retVal.setLongitude(4.890822);

        return retVal;
    }

    /**
     * @brief Stops listening for location updates.
     */
    static void removeUpdates()
    {
        // registerLocationListeners must have run first, because sLocationManager is only assigned
        // there.
        sLocationManager.removeUpdates(sLocationListener);
    }

    /**
     * @brief Picks the best coarse provider, reads its last known location
     * and listens for updates from it.
     */
    static void registerLocationListeners()
    {
        // sContext must already be set by constructing a LocationHandler.
        sLocationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // Only enabled providers are considered. When none is enabled this returns null, and no
        // listener is registered.
        sProvider = sLocationManager.getBestProvider(criteria, true);

        if (sProvider != null)
        {
            sLocation = sLocationManager.getLastKnownLocation(sProvider);

            if (sLocation == null)
            {
                Log.v("LocationHandler", "No providers available");
            }

            // Zero minimum time and distance, so every update the provider sends replaces
            // sLocation.
            sLocationManager.requestLocationUpdates(sProvider, 0, 0, sLocationListener);
        }
    }

    /**
     * @brief Handler constructor.
     *
     * @param context The current context
     */
    LocationHandler(Context context)
    {
        sContext = context;
    }
}
