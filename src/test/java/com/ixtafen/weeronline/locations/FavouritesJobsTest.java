/*
 * Tests the favourites list and the add-a-place screen, starting each time from a first run in
 * which a city is picked from the start list and the home screen's place name opens the
 * favourites. Robolectric only records started activities, so the helpers build each next activity
 * from the recorded intent and pass the add screen's result back to the favourites by hand. The
 * tests then check the stored locations, the cached 12-hour forecasts, the current location and
 * which single place is marked preferred.
 */
package com.ixtafen.weeronline.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppDriver;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.StartJobsTest;
import com.ixtafen.weeronline.WeerOnlineDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Favourites (FavoritesActivity) and adding them (LocationsActivity), reached from the home screen's place name. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest {
    /**
     * The application under test; stored locations, cached forecasts and started intents are all
     * read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Adds the nearest suggestion and a searched city; both stored with their forecasts, the last one made current. */
    @Test
    public void addFromNearbyAndFromSearch() throws Exception {
        ActivityController<FavoritesActivity> favourites = favourites("Amsterdam");
        LocationsActivity locations = openAdd(favourites);
        ListView near = nearby(locations);
        // The place picked on first run is already a favourite, so it is not offered as a nearby
        // suggestion.
        assertFalse(names(near).contains("Amsterdam"));
        LocationModel first = (LocationModel) near.getAdapter().getItem(0);
        // Clicking a suggestion stores it, which the check of the stored names below relies on.
        StartJobsTest.clickRow(near, first.getCityName());
        AutoCompleteTextView text = locations.findViewById(R.id.select_location_view);
        text.setText("Maastricht");
        // Waits for the search suggestions before Enter, which picks one; without them Enter would
        // have nothing to choose.
        assertTrue(AppDriver.waitUntil(10000, () -> text.getAdapter().getCount() > 0));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        locations.onBackPressed();
        // The ID of the searched city, sent back in the result; it is checked against the current
        // location's ID below.
        String selected = shadowOf(locations).getResultIntent().getStringExtra("selected");

        List<String> stored = names(WeerOnlineDataStorage.getInstance(app).getLocations());
        assertTrue(stored.contains(first.getCityName()) && stored.contains("Maastricht"));
        for (String id : new String[] {first.getCityID(), selected}) {
            // Each added place must have its 12-hour forecast cached under "weatherdetails12h_"
            // plus its ID.
            assertTrue(AppDriver.waitUntil(10000, () -> AbstractActivity.loadArrayList(app, "weatherdetails12h_" + id) != null));
        }
        back(favourites, locations);
        assertEquals("Maastricht", AbstractActivity.sCurrentLocation.getCityName());
        assertEquals(selected, AbstractActivity.sCurrentLocation.getCityID());
        assertPreferred("Maastricht");
    }

    /** The device's place is marked; a tap makes a favourite current and preferred; a long press deletes, not the preferred one. */
    @Test
    public void chooseDeleteAndDevicePlaceMarked() throws Exception {
        // The last known GPS fix the device reports; the test expects the favourites to show
        // Utrecht for it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.09);
        here.setLongitude(5.12);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<FavoritesActivity> favourites = favourites("Huidige locatie");
        ListView rows = favourites.get().findViewById(android.R.id.list);
        // The GPS place appears asynchronously, so the wait covers its row being shown and its
        // marker becoming visible.
        assertTrue(AppDriver.waitUntil(5000, () -> AbstractActivity.sGpsLocation != null && shown(rows, "Utrecht") != null
                && shown(rows, "Utrecht").findViewById(R.id.current_location_icon).getVisibility() == View.VISIBLE));
        LocationsActivity locations = openAdd(favourites);
        StartJobsTest.clickRow(nearby(locations), "Amsterdam");
        StartJobsTest.clickRow(nearby(locations), "Den Haag");
        locations.onBackPressed();
        back(favourites, locations);
        // An added place that is not the device's place has its marker hidden rather than removed.
        assertEquals(View.INVISIBLE, shown(rows, "Amsterdam").findViewById(R.id.current_location_icon).getVisibility());

        StartJobsTest.clickRow(rows, "Amsterdam");
        assertEquals("Amsterdam", AbstractActivity.sCurrentLocation.getCityName());
        assertPreferred("Amsterdam");

        // performLongClick returns false when no handler consumes it, so the preferred place
        // offers no delete.
        assertFalse("no delete for the preferred place", shown(rows, "Amsterdam").performLongClick());
        assertTrue(shown(rows, "Utrecht").performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's first item deletes the place, from the database and from the shown list
        // alike.
        menu.getListView().performItemClick(null, 0, 0);
        List<String> stored = names(WeerOnlineDataStorage.getInstance(app).getLocations());
        assertFalse(stored.contains("Utrecht"));
        assertTrue(stored.contains("Amsterdam") && stored.contains("Den Haag"));
        assertFalse(names(rows).contains("Utrecht"));
    }

    /** First run with a preset city, then the home screen's place name opens the favourites. */
    private ActivityController<FavoritesActivity> favourites(String city) throws Exception {
        // launch() gives the first screen; follow waits up to 5 s for the screen it opens, here
        // the list of cities to start with.
        Activity intermission = AppDriver.launch();
        Activity dialog = AppDriver.follow(5000);
        StartJobsTest.clickRow(dialog.findViewById(R.id.location_list), city);
        StartJobsTest.answer(intermission, dialog);
        Activity forecast = AppDriver.follow(5000);
        forecast.findViewById(R.id.city_container).performClick();
        // Robolectric does not open the favourites itself, so the recorded intent is used to build
        // it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FavoritesActivity.class, intent).setup();
    }

    private LocationsActivity openAdd(ActivityController<FavoritesActivity> favourites) {
        // The row matched by "0" opens the add screen, which the follow below expects.
        StartJobsTest.clickRow(favourites.get().findViewById(android.R.id.list), "0");
        // Paused as when the add screen opens over it; back() resumes it.
        favourites.pause();
        return (LocationsActivity) AppDriver.follow(5000);
    }

    private static ListView nearby(LocationsActivity locations) {
        SuggestionsFragment fragment = (SuggestionsFragment) locations.getSupportFragmentManager().findFragmentById(R.id.suggestions_fragment);
        // The suggestions arrive after the fragment is created, so the list is used only once its
        // adapter is set.
        assertTrue(AppDriver.waitUntil(10000, () -> fragment.getListAdapter() != null));
        return fragment.getListView();
    }

    private static void back(ActivityController<FavoritesActivity> favourites, Activity locations) {
        // Hands the add screen's result code and intent to the favourites as if it had returned
        // normally, then resumes so the list refreshes.
        shadowOf(favourites.get()).receiveResult(new Intent(favourites.get(), LocationsActivity.class),
                shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
        favourites.resume();
        AppDriver.settle(200);
    }

    private static View shown(ListView list, String place) {
        // Only the visible rows are children, so the adapter position is shifted by the first
        // visible position; the place's row must be on screen.
        return list.getChildAt(StartJobsTest.row(list, place) - list.getFirstVisiblePosition());
    }

    private void assertPreferred(String city) {
        List<LocationModel> stored = WeerOnlineDataStorage.getInstance(app).getLocations();
        for (LocationModel place : stored) {
            // Each stored place must be preferred exactly when its name matches, and the message
            // names any place that fails.
            assertEquals(place.getCityName(), city.equals(place.getCityName()), place.isPreferred());
        }
    }

    private static List<String> names(ListView list) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the adapter's items rather than the row views, so rows scrolled out of view
            // are included.
            names.add(((LocationModel) list.getAdapter().getItem(i)).getCityName());
        }
        return names;
    }

    private static List<String> names(List<LocationModel> places) {
        List<String> names = new java.util.ArrayList<>();
        places.forEach(p -> names.add(p.getCityName()));
        return names;
    }
}
