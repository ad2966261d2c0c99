/*
 * Callback that receives the chosen map name; ForecastActivity swaps fragments on it.
 */
package com.ixtafen.weeronline.forecast;

public interface MapSelectionListener {
    public void onMapSelected(String weatherMap);
}
