/*
 * Robolectric tests that drive the app from its splash screen to the recreation screen, with
 * Amsterdam stored as the preferred place and Utrecht as the other. open() boots the app, resets
 * the static caches on AbstractActivity and inserts both places. It then follows each activity the
 * app starts through next(), which checks the intent's target class before building that activity.
 * Each test compares what the screen shows (row tags, table cells, cache files) with what
 * APIHelper returns for the same city, and most then switch to Utrecht through the favourites
 * screen and check again. The last test holds AsyncTask work back so that loads finish after their
 * pages are gone.
 */
package com.ixtafen.weeronline.recreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppDriver;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SplashWeerOnline;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.forecast.ForecastActivity;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.network.APIHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Recreation jobs from the menu's item, with Amsterdam preferred and Utrecht among the favourites. */
@RunWith(RobolectricTestRunner.class)
public class RecreationJobsTest {
    /**
     * Place ids used both in APIHelper calls and in cache file names, such as "hayfeverdetails_"
     * followed by the id.
     */
    static final String AMSTERDAM = "4058223", UTRECHT = "4058103";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and read by every helper that finds views or taps rows, so open() must run
     * first in each test.
     */
    private ActivityController<RecreationActivity> mController;
    private RecreationActivity mActivity;

    /** Launches with the places stored and opens the recreation screen from the options menu. */
    private void open() throws Exception {
        AppDriver.boot();
        // The static caches are cleared so that the app reads the places inserted below rather
        // than values left over from an earlier test.
        AbstractActivity.sCurrentLocation = null;
        AbstractActivity.sCities = null;
        AbstractActivity.sRecreationTypes = null;
        AbstractActivity.sPreferences = null;
        WeerOnlineDataStorage db = WeerOnlineDataStorage.getInstance(app);
        // Both places are stored before the splash screen is built, so the app finds them when it
        // starts.
        db.insertLocation(place(AMSTERDAM, "Amsterdam", true));
        db.insertLocation(place(UTRECHT, "Utrecht", false));
        Robolectric.buildActivity(SplashWeerOnline.class).setup();
        ActivityController<ForecastActivity> forecast = next(ForecastActivity.class);
        // The recreation menu item is tapped only once the app has filled sRecreationTypes.
        AppDriver.waitUntil(20000, () -> AbstractActivity.sRecreationTypes != null);
        shadowOf(forecast.get()).clickMenuItem(R.id.recreation);
        // The forecast screen is paused before the recreation screen is set up and stopped after
        // it. This follows the order Android uses when one activity starts another.
        forecast.pause();
        mController = next(RecreationActivity.class);
        mActivity = mController.get();
        forecast.stop();
    }

    /** Brings up the next activity the app starts, with the intent the app gave. */
    private <T extends Activity> ActivityController<T> next(Class<T> type) {
        // A one-element array lets the lambda store the intent it found, because locals captured
        // by a lambda must be effectively final.
        Intent[] intent = new Intent[1];
        AppDriver.waitUntil(40000, () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Fails at once if the app started a different screen than the test expects.
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        // The activity is built with the app's own intent, so its extras reach the screen.
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    private static LocationModel place(String id, String name, boolean preferred) {
        // The last three fields are the same for both places; only id, name and the preferred flag
        // differ.
        LocationModel place = new LocationModel(id, name, "135", "Nederland", "Europa");
        place.setPreferred(preferred);
        return place;
    }

    /** The shown list fragment's adapter, once it differs from the given one. */
    private ListAdapter adapter(ListAdapter old) {
        ListAdapter[] now = new ListAdapter[1];
        AppDriver.waitUntil(20000, () -> {
            Fragment f = mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Null while the container holds no ListFragment or the fragment has no adapter yet.
            now[0] = f instanceof ListFragment ? ((ListFragment) f).getListAdapter() : null;
            // Passing the previous adapter makes the wait last until the list is rebuilt, for
            // example after the place changes; passing null accepts the first adapter shown.
            return now[0] != null && now[0] != old;
        });
        return now[0];
    }

    private View row(ListAdapter adapter, int position) {
        // Builds a fresh row with no recycled view, using the list as parent so that layout
        // parameters resolve as they would inside the list.
        return adapter.getView(position, null, (ViewGroup) mActivity.findViewById(android.R.id.list));
    }

    private static String tag(View row, int id) {
        // Rows carry the name of the shown symbol as a view tag, so the tests compare tags rather
        // than images.
        return (String) row.findViewById(id).getTag();
    }

    /** Taps a row of the recreation overview. */
    private void choose(int position) {
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // The list must hold more than the tapped position: tapping position 7 needs at least 8
        // rows.
        AppDriver.waitUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // The built row stands in as the clicked view, and the position is also passed as the row
        // id.
        list.performItemClick(row(list.getAdapter(), position), position, position);
        AppDriver.settle(100);
    }

    /** Taps the header, picks Utrecht in the favourites (below the preferred city, divider and add row), goes back. */
    private void changePlaceToUtrecht() {
        mActivity.findViewById(R.id.city_container).performClick();
        // The recreation screen is paused before favourites is set up and stopped after, in the
        // same order open() uses.
        mController.pause();
        ActivityController<FavoritesActivity> favorites = next(FavoritesActivity.class);
        mController.stop();
        ListView places = (ListView) favorites.get().findViewById(android.R.id.list);
        // getView builds the row that performItemClick reports as the tapped view.
        places.performItemClick(places.getAdapter().getView(3, null, places), 3, 3);
        favorites.get().onBackPressed();
        favorites.pause();
        // The stopped recreation screen is restarted and resumed, as on returning from favourites,
        // and then favourites is stopped and destroyed.
        mController.restart().resume();
        favorites.stop().destroy();
    }

    private File cache(String name) {
        // Loads store their data as files here, so the tests wait for a file to know that a city's
        // load has finished.
        return new File(app.getExternalFilesDir(null), name);
    }

    @Test
    public void overviewShowsTodaysScoresAndFollowsThePlace() throws Exception {
        open();
        ListAdapter overview = adapter(null);
        assertScores(overview, AMSTERDAM);
        changePlaceToUtrecht();
        // Passing the old adapter waits for the list rebuilt for Utrecht.
        ListAdapter after = adapter(overview);
        assertEquals("Utrecht (wijzig)", ((TextView) mActivity.findViewById(R.id.city)).getText().toString());
        assertScores(after, UTRECHT);
    }

    private void assertScores(ListAdapter overview, String city) {
        // Score 0 has no row; row i is matched against score i + 1. replaceFirst removes
        // everything up to the last underscore and puts "algemeen_" in its place, so "x_y_5"
        // becomes "algemeen_5".
        ArrayList<String> scores = APIHelper.getRecreationScores(app, "json", city);
        // Eight rows in total: six activities with a score, then the hay fever row (tapped as 6
        // elsewhere) and the UV row (tapped as 7). Only the hay fever row's icon is checked, and
        // it must be hidden.
        assertEquals(8, overview.getCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(scores.get(i + 1).replaceFirst(".*_", "algemeen_"), tag(row(overview, i), R.id.weather_score_icon));
        }
        assertEquals(View.INVISIBLE, row(overview, 6).findViewById(R.id.weather_score_icon).getVisibility());
    }

    @Test
    public void activityRowsShowEachDayWithItsScoreAroundTheBanner() throws Exception {
        open();
        choose(0);
        ListAdapter days = adapter(null);
        // Days 0 to 13 give 14 days; the list has 15 rows because row 3 holds the banner, whose
        // view type is 0.
        List<DayModel> expected = APIHelper.getWeatherDetails(app, "json", AMSTERDAM, "1D", "0", "13");
        List<RecreationScoreModel> scores = APIHelper.getRecreationScores(app, "json", AMSTERDAM, "1", "1D", "0", "13");
        assertEquals(15, days.getCount());
        assertEquals(0, days.getItemViewType(3));
        for (int p = 0; p < 15; p++) {
            if (p == 3) continue;
            // Maps rows to days around the banner: rows 0 to 2 are days 0 to 2, row 4 is day 3,
            // and row 14 is day 13.
            int d = p < 3 ? p : p - 1;
            View row = row(days, p);
            // The API date, in yyyy-MM-dd form, is re-formatted as the row shows it, using the
            // activity's locale.
            String date = new SimpleDateFormat("EE dd MMMM", mActivity.getResources().getConfiguration().locale)
                    .format(new SimpleDateFormat("yyyy-MM-dd").parse(expected.get(d).getDate()));
            assertEquals(date, ((TextView) row.findViewById(R.id.date)).getText().toString());
            // Both API answers must agree day by day, so a row's score belongs to the date it
            // shows.
            assertEquals(expected.get(d).getDate(), scores.get(d).getDate());
            assertEquals(scores.get(d).getWeatherDigit(), tag(row, R.id.weather_score_icon));
        }
    }

    @Test
    public void hayfeverTableHasSectionAndPlantRowsAndFollowsThePlace() throws Exception {
        open();
        choose(6);
        TableLayout table = (TableLayout) mActivity.findViewById(R.id.hooikoorts_table);
        // Table rows are added after the load, so the test waits until there is at least one.
        AppDriver.waitUntil(20000, () -> table.getChildCount() > 0);
        assertTable(table, AMSTERDAM);
        changePlaceToUtrecht();
        // Both conditions are needed: Amsterdam's old rows alone would already satisfy the child
        // count.
        assertTrue(AppDriver.waitUntil(20000, () -> cache("hayfeverdetails_" + UTRECHT).exists() && table.getChildCount() > 0));
        assertTable(table, UTRECHT);
    }

    /** A week row, then per section a title row and per plant its name with a symbol a day. */
    private void assertTable(TableLayout table, String city) {
        // The first row must have exactly 8 cells. Both strings then flatten the table in the same
        // form; for a section S with a plant P over two days the result is "week 8 | S | P i1 i2".
        StringBuilder expected = new StringBuilder("week 8"), shown = new StringBuilder("week " + ((ViewGroup) table.getChildAt(0)).getChildCount());
        for (PollenSectionModel section : APIHelper.getHayfeverDetails(app, "json", city, "0", "6")) {
            expected.append(" | ").append(section.getPollenSectionName());
            for (PollenItemModel plant : section.getPollenItems()) {
                expected.append(" | ").append(plant.getPollenItemName());
                for (DayModel day : plant.getDays()) {
                    expected.append(' ').append(day.getIntensityID());
                }
            }
        }
        for (int r = 1; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            // A section title row has only its title cell, so only its name is added; a plant row
            // adds its name and then the tag of each day cell.
            shown.append(" | ").append(((TextView) row.getChildAt(0)).getText());
            for (int c = 1; c < row.getChildCount(); c++) {
                shown.append(' ').append(row.getChildAt(c).getTag());
            }
        }
        assertEquals(expected.toString(), shown.toString());
    }

    @Test
    public void uvIndexShowsFiveDaysAndKeepsEachPlacesData() throws Exception {
        open();
        choose(7);
        ListAdapter uv = adapter(null);
        assertUv(uv, AMSTERDAM);
        changePlaceToUtrecht();
        assertUv(adapter(uv), UTRECHT);
        // Amsterdam's stored days must still equal the API after the switch to Utrecht, so loading
        // Utrecht may not overwrite Amsterdam's file.
        List<DayModel> stored = (List<DayModel>) AbstractActivity.loadArrayList(app, "weatherdetails12h_" + AMSTERDAM);
        List<DayModel> amsterdam = APIHelper.getWeatherDetails(app, "json", AMSTERDAM, "1D", "0", "13");
        for (int i = 0; i < 14; i++) {
            assertEquals(amsterdam.get(i).getMaxTemperature(), stored.get(i).getMaxTemperature());
        }
    }

    private void assertUv(ListAdapter uv, String city) {
        List<DayModel> days = APIHelper.getWeatherDetails(app, "json", city, "1D", "0", "13");
        // The UV screen shows only the first 5 of the 14 days.
        assertEquals(5, uv.getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(days.get(i).getUVIndexID(), tag(row(uv, i), R.id.uv_index_icon));
        }
    }

    /** The plants of the sections, each with its intensity a day. */
    private static String pollen(List<PollenSectionModel> sections) {
        // Flattens only plant names and day intensities; section names are left out.
        StringBuilder out = new StringBuilder();
        for (PollenSectionModel section : sections) {
            for (PollenItemModel plant : section.getPollenItems()) {
                out.append(" | ").append(plant.getPollenItemName());
                plant.getDays().forEach(day -> out.append(' ').append(day.getIntensityID()));
            }
        }
        return out.toString();
    }

    private static String digits(List<RecreationScoreModel> scores) {
        StringBuilder out = new StringBuilder();
        scores.forEach(score -> out.append(score.getWeatherDigit()).append(' '));
        return out.toString();
    }

    /** Each page is left before its load ends: the loads end without the page and keep each one's data under its own name. */
    @Test
    public void pagesLeftWhileLoadingKeepEachOnesData() throws Exception {
        open();
        adapter(null);
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted from here on is collected in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // loads wait until let go
        choose(6);
        mActivity.onBackPressed();
        // Copied and cleared so that later held loads can be told apart; the executor is then
        // restored for the Utrecht steps.
        List<Runnable> waiting = new ArrayList<>(held); // Amsterdam's hay fever load
        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(null);
        changePlaceToUtrecht();
        // The place switch has finished once Utrecht's 12-hour file exists, so choose(6) below
        // runs for Utrecht.
        assertTrue(AppDriver.waitUntil(20000, () -> cache("weatherdetails12h_" + UTRECHT).exists()));
        choose(6);
        assertTrue(AppDriver.waitUntil(20000, () -> cache("hayfeverdetails_" + UTRECHT).exists()));
        mActivity.onBackPressed();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Each page is opened and left at once, so its load stays held.
        for (int position : new int[] {0, 1, 7}) { // two activities and the UV index
            choose(position);
            mActivity.onBackPressed();
        }
        assertTrue(cache("weatherdetails12h_" + UTRECHT).delete()); // the first activity again, now loading its days first
        choose(0);
        mActivity.onBackPressed();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Amsterdam's hay fever load runs first, after the place has already become Utrecht,
        // followed by the Utrecht loads in the order they were started.
        waiting.addAll(held);
        for (Runnable load : waiting) {
            load.run();
            AppDriver.settle(100);
        }
        // Each city's stored hay fever data must match the API, so no finished load wrote under
        // the other city's name.
        for (String city : new String[] {AMSTERDAM, UTRECHT}) {
            assertEquals(pollen(APIHelper.getHayfeverDetails(app, "json", city, "0", "6")),
                    pollen((List<PollenSectionModel>) AbstractActivity.loadArrayList(app, "hayfeverdetails_" + city)));
        }
        assertEquals(digits(APIHelper.getRecreationScores(app, "json", UTRECHT, "1", "1D", "0", "13")),
                digits((List<RecreationScoreModel>) AbstractActivity.loadArrayList(app, "recreationscores_1_" + UTRECHT)));
    }
}
