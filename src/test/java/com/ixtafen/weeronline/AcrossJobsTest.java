/*
 * Robolectric tests that drive the app through AppDriver against the local ApiServer, covering
 * work that spans screens or runs in the background: menu routing, the subscription prompt and ad
 * banners, measurement logging, cache clearing when the forecast run changes, symbol images,
 * database replacement and locale change. Each test starts from a fresh boot, often through
 * home(), which stores favourites before launching; next() and weather() then move between
 * screens. ApiServer.sMosRun, MyApplication.APP_IDENTIFIER and PaidBilling are static and outlive
 * a test, so tests that change them restore them in a finally block.
 */
package com.ixtafen.weeronline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixtafen.weeronline.cache.CacheManager;
import com.ixtafen.weeronline.cache.CachePolicy;
import com.ixtafen.weeronline.forecast.ForecastActivity;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.more.MoreActivity;
import com.ixtafen.weeronline.photofeature.PhotoGalleryActivity;
import com.ixtafen.weeronline.recreation.RecreationActivity;
import com.ixtafen.weeronline.utils.PaidBilling;
import com.ixtafen.weeronline.utils.SymbolLoader;
import com.ixtafen.weeronline.weather.TwelveHourForecastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import apiserver.ApiServer;

/** Jobs across screens and in the background: menu, subscription prompt and banners, measurement, refresh, symbols, locale. */
@RunWith(RobolectricTestRunner.class)
public class AcrossJobsTest {
    /**
     * RUN is the current time rounded down to a multiple of six hours since the epoch, minus
     * twelve hours. For example, at 14:30 UTC the division gives 12:00, and RUN becomes 00:00 that
     * day. RUN therefore lies 12 to 18 hours back, and the run six hours after it has already
     * passed.
     */
    static final long HOUR = 3600000L, RUN = System.currentTimeMillis() / (6 * HOUR) * (6 * HOUR) - 12 * HOUR;

    /** Launches the app with Amsterdam (preferred) and the other favourites stored; returns the home screen. */
    static Activity home(String... others) throws Exception {
        // Booting first resets the app singletons, so the storage instance below is built fresh
        // with this test's context.
        AppDriver.boot();
        WeerOnlineDataStorage db = WeerOnlineDataStorage.getInstance(RuntimeEnvironment.getApplication());
        LocationModel place = new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa");
        place.setPreferred(true);
        db.insertLocation(place);
        for (String id : others) {
            // Extra favourites use their id as their city name and are not preferred.
            db.insertLocation(new LocationModel(id, id, "135", "Nederland", "Europa"));
        }
        // launch boots again, which resets the singletons, but the rows just written stay in
        // storage for the app to read on start.
        return AppDriver.launch();
    }

    /**
     * Consumes the next started activity intent and returns null when there is none, so each call
     * removes one start from the list.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Counts ad views recursively; isShown is true only when the view and all its ancestors are
     * visible, so a hidden banner container counts zero.
     */
    static int banners(View v) {
        int n = v instanceof PublisherAdView && v.isShown() ? 1 : 0;
        // The instanceof check in the loop condition ends the recursion at leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += banners(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    /**
     * Clicks the weather item, brings up the screen it starts within 5 s, then runs the main
     * looper for 2 s so its loads can finish.
     */
    static Activity weather(Activity from) {
        shadowOf(from).clickMenuItem(R.id.weather);
        Activity w = AppDriver.follow(5000);
        AppDriver.settle(2000);
        return w;
    }

    @Test
    public void menuOpensEachScreenAndStaysOnItsOwn() throws Exception {
        Activity home = home();
        // the system's part: the gallery binds to the upload service
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(home, UploadService.class),
                Robolectric.buildService(UploadService.class).create().get().onBind(null));
        // The home screen answers its own radar item without starting another screen.
        shadowOf(home).clickMenuItem(R.id.radar);
        assertNull(next());
        int[] ids = { R.id.weather, R.id.photos, R.id.recreation, R.id.more };
        Class<?>[] screens = { TwelveHourForecastActivity.class, PhotoGalleryActivity.class, RecreationActivity.class, MoreActivity.class };
        for (int i = 0; i < ids.length; i++) {
            shadowOf(home).clickMenuItem(ids[i]);
            Intent intent = next();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The screen may start an activity of its own on creation; the next() call after this
            // drops that start, so the assertion below sees only what the menu click starts.
            Activity screen = AppDriver.start(intent);
            next();
            shadowOf(screen).clickMenuItem(ids[i]);
            // Clicking the item of the screen already shown starts nothing; the screen's name
            // labels the failure.
            assertNull(screens[i].getSimpleName(), next());
        }
    }

    @Test
    public void subscriptionPromptAfterDelayAndBannersWhileUnpaid() throws Exception {
        Activity w = weather(home());
        // While unpaid, exactly one banner shows and no prompt is up yet.
        assertEquals(1, banners(w.getWindow().getDecorView()));
        assertFalse(AppDriver.screen(w).contains("[Reclamevrij]"));
        // Advances the main looper clock 25 seconds, enough for the delayed prompt to appear over
        // the weather screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.screen(w).contains("[Reclamevrij]"));
        // Under test the purchase fails and logs an error under tag XS2.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(100);
        assertTrue(ShadowLog.getLogsForTag("XS2").stream().anyMatch(l -> l.msg.startsWith("Error purchasing")));
        // The default passed is true, so this passes only if remove_ads was actually written as
        // false.
        assertFalse(w.getSharedPreferences("weeronline", Context.MODE_PRIVATE).getBoolean("remove_ads", true));
        assertEquals(1, banners(w.getWindow().getDecorView()));
    }

    @Test
    public void storedPurchaseSwitchesBannersOffAndNoPrompt() throws Exception {
        // Records a paid subscription before launch; the finally block clears it so later tests
        // run unpaid.
        PaidBilling.pay(RuntimeEnvironment.getApplication().getString(R.string.subscription_product_id), 1L);
        try {
            Activity w = weather(home());
            assertEquals(0, banners(w.getWindow().getDecorView()));
            // The default passed is false, so this passes only if the stored purchase wrote
            // remove_ads as true.
            assertTrue(w.getSharedPreferences("weeronline", Context.MODE_PRIVATE).getBoolean("remove_ads", false));
            // 30 seconds is longer than the 25 s after which the prompt appears in the unpaid
            // test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertFalse(AppDriver.screen(w).contains("[Reclamevrij]"));
        } finally {
            PaidBilling.clear();
        }
    }

    @Test
    public void pauseStoresWholePlaceAndDescriptionsServeBeforeSymbolList() throws Exception {
        home();
        // Pausing the forecast screen writes the current place, including its continent, to the
        // shared preferences.
        Robolectric.buildActivity(ForecastActivity.class).setup().pause();
        assertEquals("Europa", AbstractActivity.sPreferences.getString(AbstractActivity.CURRENT_CONTINENT_TAG, null));
        // With the symbol list gone, the description must still resolve.
        AbstractActivity.sWeatherSymbols = null;
        assertEquals("zonnig", AbstractActivity.getWeatherDescription("zon"));
    }

    @Test
    public void measurementByFlavour() throws Exception {
        weather(home());
        // The default flavour logs an event to one measurement library and nothing to the other.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("event WeerViewController")));
        assertTrue(ShadowLog.getLogsForTag("IOLSession").isEmpty());
        // Switching the flavour identifier changes which measurement calls run; the finally block
        // restores it to the app name.
        MyApplication.APP_IDENTIFIER = MyApplication.APP_FOCUS;
        try {
            // Clearing the logs leaves only what the switched flavour produces.
            ShadowLog.clear();
            Activity home = AppDriver.launch();
            assertTrue(ShadowLog.getLogsForTag("IOLSession").stream().anyMatch(l -> l.msg.equals("event ViewAppeared "
                    + MeasurementHelper.IVW_HOMEPAGE_CATEGORY + " " + MeasurementHelper.IVW_HOMEPAGE_CATEGORY)));
            assertTrue(ShadowLog.getLogsForTag("TrackingHelper").stream().anyMatch(l -> l.msg.equals("start ForecastActivity")));
            // Pausing and stopping the forecast screen ends both measurement sessions.
            Robolectric.buildActivity(ForecastActivity.class).setup().pause().stop();
            assertTrue(ShadowLog.getLogsForTag("IOLSession").stream().anyMatch(l -> l.msg.equals("terminateSession")));
            assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("end session")));
        } finally {
            MyApplication.APP_IDENTIFIER = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        }
    }

    /**
     * Shared preferences in which each cache policy stores its run times under a key ending in the
     * policy type.
     */
    static SharedPreferences storage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFS_WEERONLINE_DATASTORAGE", Context.MODE_PRIVATE);
    }

    @Test
    public void newModelRunClearsCacheAndRefetchesFavourites() throws Exception {
        // The server now reports this run time for the forecast policy.
        ApiServer.sMosRun = RUN;
        try {
            Activity home = home("4058101");
            // The 48-hour details file for the extra favourite appears once favourites are fetched
            // in the background.
            File dir = home.getExternalFilesDir(null), rotterdam = new File(dir, "weatherdetails48h_4058101");
            assertTrue(AppDriver.waitUntil(20000, () -> rotterdam.exists()));
            // the policies load their times from the server
            assertTrue(AppDriver.waitUntil(5000, () -> storage().getLong("MOST_RECENT_RUN_DATE_TIME_POLICY_CachePolicyTypeMOS", 0) == RUN));
            // The marker survives only while the cache directory is left alone, so its removal
            // proves the cache was cleared.
            File marker = new File(dir, "marker");
            marker.createNewFile();
            shadowOf(home).clickMenuItem(R.id.more);
            Activity more = AppDriver.follow(5000);
            AppDriver.settle(2000);
            assertTrue("an unchanged run keeps the cache", marker.exists());
            // With now at 14:30, RUN is 00:00, the new run is 12:00 and its successor 18:00, so
            // the client sees a changed run that has not yet expired.
            ApiServer.sMosRun = RUN + 12 * HOUR; // a new run, its next one still to come
            File mos = new File(dir, "CachePolicyTypeMOS"), scores = new File(mos, "weatherdigits_json_4058223"), stale = new File(mos, "stale");
            stale.createNewFile();
            // Opening another screen is what makes the client notice the changed run.
            shadowOf(more).clickMenuItem(R.id.radar);
            Activity again = AppDriver.follow(5000);
            assertTrue(AppDriver.waitUntil(10000, () -> !marker.exists()));
            assertTrue(AppDriver.waitUntil(20000, () -> rotterdam.exists() && new File(dir, "weatherdetails12h_4058101").exists()));
            // the client met the expired forecast policy: its files went and its run times came anew
            assertTrue(AppDriver.waitUntil(20000, () -> storage().getLong("MOST_RECENT_RUN_DATE_TIME_POLICY_CachePolicyTypeMOS", 0) == RUN + 12 * HOUR));
            // The stale file inside the forecast policy's folder went with the rest of the cache.
            assertFalse(stale.exists());
            AppDriver.settle(1000);
            for (int open = 0; open < 2; open++) { // the recreation screen's scores: fetched and kept, then served from the cache
                shadowOf(again).clickMenuItem(R.id.recreation);
                AppDriver.follow(5000);
                assertTrue(AppDriver.waitUntil(10000, () -> scores.exists()));
                AppDriver.settle(1000);
                // The short-circuit sets the date only on the first pass and returns true. On the
                // second pass the file must be served, not rewritten.
                assertTrue(open == 1 || scores.setLastModified(1000));
            }
            // A file written again on the second open would carry a current date, not 1000.
            assertEquals(1000, scores.lastModified());
        } finally {
            ApiServer.sMosRun = 0;
        }
    }

    @Test
    public void cachePolicyExpiryAndCascade() throws Exception {
        ApiServer.sMosRun = RUN;
        try {
            AppDriver.boot();
            CacheManager cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
            String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "/";
            // Each URI selects a policy type: forecast details, rain radar, daily text and static
            // symbols.
            CachePolicy mos = cache.getActualCachePolicyByURI(base + "weather-details/json/4058223/1D/0/13");
            CachePolicy radar = cache.getActualCachePolicyByURI(base + "rainradar/json/135");
            CachePolicy daily = cache.getActualCachePolicyByURI(base + "weathertext/json/135/0");
            CachePolicy fixed = cache.getActualCachePolicyByURI(base + "uvsymbols/json");
            assertTrue(AppDriver.waitUntil(5000, () -> storage().getLong("MOST_RECENT_RUN_DATE_TIME_POLICY_CachePolicyTypeMOS", 0) == RUN));
            // With now at 14:30, RUN is 00:00 and its next run 06:00 has passed, so the forecast
            // policy has expired.
            assertTrue("the served run's next run has passed", mos.cacheIsExpired());
            assertFalse("static images last to the first of next month", fixed.cacheIsExpired());
            assertFalse(daily.cacheIsExpired());
            CachePolicy[] all = { radar, mos, daily, fixed };
            for (CachePolicy p : all) {
                // Puts a file in each policy's folder so the test can see which folders a clear
                // removes.
                new File(p.getFilePath(), "file").createNewFile();
            }
            // Clearing the forecast policy removes its files at once and the radar files later.
            mos.removeCachedData();
            assertTrue(AppDriver.waitUntil(5000, () -> !new File(radar.getFilePath(), "file").exists()));
            assertFalse(new File(mos.getFilePath(), "file").exists());
            assertTrue("clearing MOS leaves the daily and static caches", new File(daily.getFilePath(), "file").exists());
            long cleared = System.currentTimeMillis();
            // Clearing the static policy likewise cascades to the daily one.
            fixed.removeCachedData();
            assertTrue(AppDriver.waitUntil(5000, () -> !new File(daily.getFilePath(), "file").exists()));
            assertFalse(new File(fixed.getFilePath(), "file").exists());
            // The new run times are stored no earlier than the moment of clearing.
            assertTrue("the cleared policies' new times are kept for the next start", AppDriver.waitUntil(5000, () ->
                    storage().getLong("MOST_RECENT_RUN_DATE_TIME_POLICY_CachePolicyTypeStaticImages", 0) >= cleared
                    && storage().getLong("MOST_RECENT_RUN_DATE_TIME_POLICY_CachePolicyTypeDaily", 0) >= cleared));
        } finally {
            ApiServer.sMosRun = 0;
        }
    }

    @Test
    public void symbolImagesFetchedIntoDatabaseAndShown() throws Exception {
        Activity home = home();
        // Starting the home screen also started the image update service; the test runs its
        // command by hand here.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateImagesService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateImagesService.class, service).create().startCommand(0, 1);
        WeerOnlineDataStorage db = WeerOnlineDataStorage.getInstance();
        // Waits until the background fetch has stored two of the symbols in the database.
        assertTrue(AppDriver.waitUntil(20000, () -> db.existsSymbol("uv_8") && db.existsSymbol("algemeen_10")));
        assertEquals("zonkracht 3", db.getShareWeatherDescription("uv_3"));
        ImageView score = (ImageView) weather(home).findViewById(R.id.today_weather_score);
        assertTrue(AppDriver.waitUntil(5000, () -> score.getDrawable() != null));
        // a symbol shown with a scale: the screen's ratio times that scale, once
        byte[] bytes = db.getSymbolBytes("uv_8");
        // Expected width: the decoded width scaled by display width over 512. For example, 128 px
        // on a 480 px display gives 128 × 480 / 512 = 120, and a scale of 1.5 gives 180, with a
        // tolerance of one pixel for rounding.
        int width = Math.round(BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth()
                * home.getWindowManager().getDefaultDisplay().getWidth() / 512f);
        ImageView uv = new ImageView(home);
        SymbolLoader.displaySymbol(home, "uv_8", uv, 1.5f);
        assertTrue(AppDriver.waitUntil(5000, () -> uv.getDrawable() != null));
        assertEquals(Math.round(width * 1.5f), ((BitmapDrawable) uv.getDrawable()).getBitmap().getWidth(), 1);
    }

    /** A database file that cannot be opened is replaced by the bundled one, favourites then kept again. */
    @Test
    public void unopenableDatabaseIsReplaced() throws Exception {
        AppDriver.boot();
        // Creates the database file on external storage.
        WeerOnlineDataStorage.getInstance(RuntimeEnvironment.getApplication());
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + WeerOnlineDataStorage.DATABASE_PATH, "weeronline.jpg");
        // A directory in place of the file cannot be opened as a database.
        assertTrue(file.delete() && file.mkdir());
        // Booting again clears the storage singleton, so the next getInstance opens the file anew.
        AppDriver.boot();
        WeerOnlineDataStorage db = WeerOnlineDataStorage.getInstance(RuntimeEnvironment.getApplication());
        // insertLocation returns a positive row id once the database has been replaced.
        assertTrue(db.insertLocation(new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa")) > 0);
        assertEquals("Amsterdam", db.getLocations().get(0).getCityName());
    }

    @Test
    public void localeChangeClearsRefetchesAndRestarts() throws Exception {
        Activity home = home("4058101");
        File dir = home.getExternalFilesDir(null), marker = new File(dir, "marker"), rotterdam = new File(dir, "weatherdetails12h_4058101");
        assertTrue(AppDriver.waitUntil(20000, () -> rotterdam.exists()));
        marker.createNewFile();
        // Deleting the file means its return proves a fresh fetch.
        rotterdam.delete();
        RuntimeEnvironment.setQualifiers("en");
        // Changes the device language and notifies the app as the system would.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The cache directory is cleared (the marker is gone) and the favourite's forecast is
        // fetched again.
        assertTrue(AppDriver.waitUntil(10000, () -> !marker.exists() && rotterdam.exists()));
        Intent restart = next();
        assertEquals(SplashWeerOnline.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so none of the old screens remain under the splash.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppDriver.start(restart);
        Activity again = AppDriver.follow(10000);
        assertTrue(again instanceof ForecastActivity);
        // After the restart the app's resources still use Dutch, not the language the device
        // switched to.
        assertEquals("nl", again.getResources().getConfiguration().locale.getLanguage());
    }
}
