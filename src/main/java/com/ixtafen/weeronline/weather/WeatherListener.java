package com.ixtafen.weeronline.weather;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;

import java.util.ArrayList;

/**
 * When implemented by a class, the class will be able to handle events from the weather views.
 * 
 */
public interface WeatherListener {

    /**
     * A callback issued when the "more" link below the summary text is clicked.
     * 
     * @param location
     * @param weekForecast
     *            list of day forecasts.
     */
    void onLinkClicked(LocationModel location, ArrayList<DayModel> weekForecast);

    /**
     * A callback issued when the share button is pressed.
     * 
     * @param location
     */
    void onShareButtonClicked(LocationModel location);

    /**
     * Receives a location together with a list of day forecasts, in the same form as
     * onLinkClicked.
     */
    void onFortnightReportSelected(LocationModel location, ArrayList<DayModel> forecasts);

}
