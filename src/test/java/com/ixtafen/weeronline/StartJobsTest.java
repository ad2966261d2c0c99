/*
 * Robolectric tests of the app's start flow: the splash routing, IntermissionActivity and
 * LocationSelectionDialog, ending in a stored place that sends the next launch straight to
 * ForecastActivity. Each test begins with boot or launch for fresh singletons and server state.
 * Results are not delivered between separately built activities here, so answer() passes the
 * dialog's result code and data to the caller by hand and returns the picked LocationModel.
 * clickRow() and row() find a list row by city name or id and click it as a user would.
 */
package com.ixtafen.weeronline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;

import com.ixtafen.weeronline.forecast.ForecastActivity;
import com.ixtafen.weeronline.network.APIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** Start and picking a place: launch routing and LocationSelectionDialog, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** First run: splash, then (db in place) the dialog; a typed name picked goes on to that city's days. */
    @Test
    public void firstRunTypedCityShowsItsDaysAndNextStartGoesToForecast() throws Exception {
        AppDriver.boot();
        Activity splash = Robolectric.buildActivity(SplashWeerOnline.class).setup().get();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Stops waiting once the splash finishes or starts a screen. The peek leaves the start in
        // place for follow below.
        AppDriver.waitUntil(40000, () -> splash.isFinishing() || shadowOf(app).peekNextStartedActivity() != null);
        assertNotNull("splash finished before the next screen", shadowOf(app).peekNextStartedActivity());
        Activity intermission = AppDriver.follow(1000);
        assertTrue(intermission instanceof IntermissionActivity);
        // The intermission screen starts the place dialog.
        Activity dialog = AppDriver.follow(5000);
        AutoCompleteTextView text = dialog.findViewById(R.id.select_location_view);
        text.setText("Bergen op Zoom");
        // Suggestions load asynchronously, so the test waits for the adapter to fill before Enter
        // picks the first one.
        assertTrue(AppDriver.waitUntil(10000, () -> text.getAdapter().getCount() > 0));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        LocationModel picked = answer(intermission, dialog);
        assertEquals("Bergen op Zoom", picked.getCityName());

        Activity forecast = AppDriver.follow(5000);
        assertTrue(forecast instanceof ForecastActivity);
        // Fetches the same first day from the API to build the expected text, rounded as shown.
        // For example, a minimum of 7.6 and a maximum of 12.4 give "8° / 12°".
        DayModel day = APIHelper.getWeatherDetails(app, "json", picked.getCityID(), "1D", "0", "13").get(0);
        String temps = Math.round(Float.parseFloat(day.getMinTemperature())) + "° / "
                + Math.round(Float.parseFloat(day.getMaxTemperature())) + "°";
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.screen(forecast).contains(temps)));
        assertTrue(AppDriver.screen(forecast).contains("Bergen op Zoom"));

        // With a place now stored, a fresh launch skips the dialog.
        assertTrue(AppDriver.launch() instanceof ForecastActivity);
    }

    /** A place picked in ForecastActivity (no places stored) is stored preferred: the next start skips the dialog. */
    @Test
    public void presetCityPickedInForecastIsPreferred() throws Exception {
        AppDriver.boot();
        // Started with no places stored, the forecast screen opens the place dialog itself.
        Activity forecast = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ForecastActivity.class));
        Activity dialog = AppDriver.follow(5000);
        clickRow(dialog.findViewById(R.id.location_list), "Eindhoven");
        assertEquals("Eindhoven", answer(forecast, dialog).getCityName());
        assertTrue(AppDriver.launch() instanceof ForecastActivity);
    }

    /** "Current location" is the server's place nearest the device's position. */
    @Test
    public void currentLocationFromDevicePosition() throws Exception {
        // A recent GPS fix at these coordinates; the server's nearest place to it is expected to
        // be Maastricht.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.86);
        here.setLongitude(5.70);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity intermission = AppDriver.launch();
        Activity dialog = AppDriver.follow(5000);
        clickRow(dialog.findViewById(R.id.location_list), "Huidige locatie");
        assertEquals("Maastricht", answer(intermission, dialog).getCityName());
    }

    /** A search starts at three letters; a shorter text finds nothing, also after a search made offline. */
    @Test
    public void searchNeedsThreeLetters() throws Exception {
        AppDriver.launch();
        Activity dialog = AppDriver.follow(5000);
        AutoCompleteTextViewAdapter adapter = (AutoCompleteTextViewAdapter) ((AutoCompleteTextView) dialog
                .findViewById(R.id.select_location_view)).getAdapter();
        Filter filter = adapter.getFilter();
        int[] found = {-1, -1};
        // "Ro" has two letters and "Rot" three; the counts start at -1 so the wait below ends only
        // when both callbacks have run.
        filter.filter("Ro", count -> found[0] = count);
        filter.filter("Rot", count -> found[1] = count);
        assertTrue(AppDriver.waitUntil(10000, () -> found[1] >= 0 && found[0] >= 0));
        // Two letters find nothing, and three find at least one place.
        assertEquals(0, found[0]);
        assertTrue(found[1] > 0);

        // offline, a search keeps the list and says so; back online, a shorter text clears it without that word
        ConnectivityManager connectivity = (ConnectivityManager) dialog.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // A null active network makes the app see itself as offline.
        network.setActiveNetworkInfo(null);
        int[] done = {-2, -2};
        filter.filter("Rott", count -> done[0] = count);
        assertTrue(AppDriver.waitUntil(10000, () -> done[0] != -2));
        // The offline search keeps the earlier three-letter results instead of clearing them.
        assertEquals(found[1], adapter.getCount());
        assertEquals(dialog.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        network.setActiveNetworkInfo(online);
        // Counts the toasts shown so far, so the test can check that the online search adds none.
        int toasts = ShadowToast.shownToastCount();
        filter.filter("Ro", count -> done[1] = count);
        assertTrue(AppDriver.waitUntil(10000, () -> done[1] != -2));
        // A two-letter text empties the list again.
        assertEquals(0, adapter.getCount());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Turned while the place dialog shows over it, the screen under it opens no second dialog. */
    @Test
    public void turnedIntermissionOpensNoSecondDialog() throws Exception {
        AppDriver.boot();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Setting up the intermission screen starts the place dialog.
        ActivityController<IntermissionActivity> intermission = Robolectric.buildActivity(IntermissionActivity.class).setup();
        assertEquals(LocationSelectionDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Recreating simulates a rotation; the recreated screen must not start the dialog again.
        intermission.recreate();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Clicks the row of the place with that name (or city id), as a finger would. */
    public static void clickRow(ListView list, String place) {
        int i = row(list, place);
        // Passes the row's own view, position and position-based id, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    public static int row(ListView list, String place) {
        // Lets the adapter finish loading before the rows are searched.
        AppDriver.settle(100);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LocationModel row = (LocationModel) list.getAdapter().getItem(i);
            if (place.equals(row.getCityName()) || place.equals(row.getCityID())) {
                return i;
            }
        }
        // Failing here names the missing place instead of clicking a wrong row.
        throw new AssertionError(place + " not in the list");
    }

    /** Hands the dialog's answer to the screen that asked for it; returns the place picked. */
    public static LocationModel answer(Activity caller, Activity dialog) {
        // The dialog must already have finished with its result set.
        assertTrue(dialog.isFinishing());
        // The caller receives the dialog's result code and data, matched to its earlier start of
        // that dialog class.
        shadowOf(caller).receiveResult(new Intent(caller, dialog.getClass()), shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());
        // The picked place comes back in the result's LOCATION_TAG extra.
        return shadowOf(dialog).getResultIntent().getParcelableExtra(Constants.LOCATION_TAG);
    }
}
