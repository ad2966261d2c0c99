/*
 * Drives the home screen (ForecastActivity) end to end under Robolectric: each test boots the app
 * through AppDriver, stores one preferred place so the splash screen leads to the home screen,
 * then waits for fragments, drawings or stored data to appear. home() and radar() are shared with
 * HomeScreenAtPhoneSizeTest, so changing what they reset affects both classes. Drawing is checked
 * through the shadow canvas's recorded description and text history rather than pixels, and touch
 * gestures are built by hand as MotionEvents with explicit times. Several tests change static
 * state (the current location, the current map, the default ResponseCache) that later tests also
 * read.
 */
package com.ixtafen.weeronline.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppDriver;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SplashWeerOnline;
import com.ixtafen.weeronline.UpdateImagesService;
import com.ixtafen.weeronline.UploadService;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.photofeature.UploadImageModel;
import com.ixtafen.weeronline.weather.AbstractWeatherActivity;
import com.ixtafen.weeronline.weather.TwelveHourForecastActivity;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The home screen: rain radar, day pager, map choice and what else ForecastActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class ForecastJobsTest {
    static final String AMSTERDAM = "4058223";

    /** Second run of the app: a preferred place is stored, so the splash opens the home screen. */
    static ForecastActivity home(String cityId, String city, String countryId) throws Exception {
        AppDriver.boot();
        // The field is private and static, so it survives between tests in one class loader;
        // reflection resets it so the upload check runs again for this test.
        Field started = ForecastActivity.class.getDeclaredField("sUploadServiceWasStarted");
        started.setAccessible(true);
        started.set(null, false); // a new process
        // Cleared so the splash and home screen take the place from the database below rather than
        // one left by an earlier test.
        AbstractActivity.sCurrentLocation = null;
        LocationModel place = new LocationModel(cityId, city, countryId, "", "Europa");
        place.setPreferred(true);
        WeerOnlineDataStorage db = WeerOnlineDataStorage.getInstance(RuntimeEnvironment.getApplication());
        for (LocationModel left : db.getLocations()) { // work of an earlier test may have reopened its database
            db.deleteLocation(left.getCityID());
        }
        db.insertLocation(place);
        // setup() runs the splash screen through create, start and resume; follow() then waits up
        // to 40 s for the activity it starts and returns it.
        Robolectric.buildActivity(SplashWeerOnline.class).setup();
        return (ForecastActivity) AppDriver.follow(40000);
    }

    /**
     * The fragment currently in the home screen's container; the tests poll it to see which map is
     * shown.
     */
    private static Fragment shown(ForecastActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RainRadarView radar(ForecastActivity a) {
        // Waits up to 20 s for the radar fragment to replace whatever the container first holds,
        // then reads the view field directly.
        assertTrue(AppDriver.waitUntil(20000, () -> shown(a) instanceof RainRadarFragment));
        return ((RainRadarFragment) shown(a)).mRadarView;
    }

    /** Draws the view as the display does and gives what it drew. */
    private static ShadowLegacyCanvas draw(View view) {
        // A fixed 480×800 bitmap is used only as a target; the shadow canvas records the drawing
        // calls as text, which is what callers inspect.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    private static String lastText(ShadowLegacyCanvas c) {
        // The most recently drawn string, the radar frame's time in the tests that use it; empty
        // when nothing has been drawn yet, which the callers treat as not ready.
        return c.getTextHistoryCount() == 0 ? "" : c.getDrawnTextEvent(c.getTextHistoryCount() - 1).text;
    }

    private static MotionEvent touch(long time, int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer, so (100, 150, 200, 150) makes two pointers
        // with ids 0 and 1.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time 0, the given event time, unit x/y precision, and zero meta state, button
        // state, device, edge flags, source and flags.
        return MotionEvent.obtain(0, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void doubleTap(View v, long t) {
        // Emits DOWN, UP, DOWN, UP at t, t+60, t+120 and t+180 ms, all at (100, 100), close enough
        // together to count as a double tap.
        for (int i = 0; i < 4; i++) {
            v.dispatchTouchEvent(touch(t + 60 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100));
        }
    }

    /** Settings button, then the map's row in the dialog. */
    private static void chooseMap(ForecastActivity a, int entry) {
        a.findViewById(R.id.settings_button).performClick();
        AppDriver.settle(100);
        // The settings button shows a list dialog; entry indexes the same R.array.maps list that
        // map() reads, so entry 0 is the radar and entries 1–3 are the other maps.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(entry);
        AppDriver.settle(100);
    }

    /** The symbols drawn on the map view once the plot points are in, and the temperatures under them. */
    private static int[] mapSymbols(ForecastActivity a) {
        int[] out = new int[2];
        AppDriver.waitUntil(20000, () -> {
            ShadowLegacyCanvas c = draw(a.findViewById(R.id.wmapview));
            // Each bitmap drawn with a matrix adds one "using matrix" to the description, so
            // splitting gives that count plus one: "a using matrix b using matrix c" gives 3
            // pieces and 2 symbols.
            out[0] = c.getDescription().split("using matrix").length - 1;
            out[1] = c.getTextHistoryCount();
            // Keeps redrawing until at least one symbol appears; out holds the last attempt, even
            // if the wait times out.
            return out[0] > 0;
        });
        return out;
    }

    private static boolean started(Application app, Class<?> service) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Only the component's class name is compared, so any started intent for that service
            // counts, whatever its extras are.
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static String map(int entry) {
        // Reads the map names from the resources, so the tests stay correct whatever the names are
        // in the current locale.
        return RuntimeEnvironment.getApplication().getResources().getTextArray(R.array.maps)[entry].toString();
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp") // a phone's height: room for the top bar, the map below its offset and the banner
    public void radarShowsTheCountryMapTheFramesAndThePointerAndZooms() throws Exception {
        ForecastActivity a = home(AMSTERDAM, "Amsterdam", "135");
        RainRadarView v = radar(a);
        String[] drawn = new String[1];
        // Waits until a time label has been drawn and the pointer bitmap is in the same drawing;
        // the second draw's description is kept for the position checks.
        assertTrue(AppDriver.waitUntil(20000, () -> !lastText(draw(v)).isEmpty()
                && (drawn[0] = draw(v).getDescription()).contains("radar_pointer")));
        String[] lines = drawn[0].split("\n");
        assertEquals("the whole map, below the offset it is drawn at", v.getWidth() + RainRadarFragment.offsetY, v.getHeight());
        Rect seen = new Rect();
        assertTrue(v.getLocalVisibleRect(seen) && seen.height() == v.getHeight()); // and all of it on the screen
        // mFrames is private; its list is read live, so the wait below sees the frames as they
        // arrive.
        Field loaded = RainRadarView.class.getDeclaredField("mFrames");
        loaded.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Bitmap> frames = (List<Bitmap>) loaded.get(v);
        // All six frames must be loaded, and none left as a null placeholder, before their widths
        // are checked.
        assertTrue(AppDriver.waitUntil(20000, () -> frames.size() == 6 && !frames.contains(null)));
        for (Bitmap frame : frames) {
            assertEquals("frames at the asked size, as wide as the map", v.getWidth(), frame.getWidth());
        }
        assertTrue(lines[1].endsWith("at (0," + RainRadarFragment.offsetY + ")")); // the background first
        assertTrue(lines[2].endsWith("at (0," + RainRadarFragment.offsetY + ")")); // a radar frame over it
        // The city's point in the 512-pixel-wide source map, which is why the drawn position is
        // scaled by width/512.
        int[] place = APIHelper.getCityPointer(a, "json", AMSTERDAM);
        Bitmap pointer = BitmapFactory.decodeResource(a.getResources(), R.drawable.radar_pointer);
        Matcher at = Pattern.compile("radar_pointer at \\((\\d+),(\\d+)\\)").matcher(drawn[0]);
        assertTrue(at.find());
        // For a 320-pixel-wide view the ratio is 0.625, so a point at x = 256 on the source map
        // should have the pointer's centre at 160; the drawn position is the pointer's top-left
        // corner, hence the half size added.
        float ratio = v.getWidth() / 512f;
        assertEquals(place[0] * ratio, Integer.parseInt(at.group(1)) + pointer.getWidth() / 2, 1.5);
        assertEquals(place[1] * ratio, Integer.parseInt(at.group(2)) + pointer.getHeight() / 2 - RainRadarFragment.offsetY, 1.5);

        doubleTap(v, 0);
        // A double tap zooms to three times the size.
        assertEquals(3f, v.mSaveScale, 0.001);
        v.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 100, 100));
        v.dispatchTouchEvent(touch(1050, MotionEvent.ACTION_MOVE, 60, 80));
        v.dispatchTouchEvent(touch(1100, MotionEvent.ACTION_UP, 60, 80));
        float[] m = new float[9];
        v.mMatrix.getValues(m);
        // Zooming ×3 about (100, 100) translates by 100 − 3·100 = −200 on each axis; the drag from
        // (100, 100) to (60, 80) then adds −40 and −20.
        assertEquals(-240f, m[2], 0.5); // panned 40 left, 20 up from the zoom at (100, 100)
        assertEquals(-220f, m[5], 0.5);
        // A second double tap at 2000 ms, well after the first gesture, resets both the scale and
        // the translation.
        doubleTap(v, 2000);
        v.mMatrix.getValues(m);
        assertEquals(1f, v.mSaveScale, 0.001);
        assertEquals(0f, m[2], 0.5); // back in place
        assertEquals(0f, m[5], 0.5);
        v.dispatchTouchEvent(touch(3000, MotionEvent.ACTION_DOWN, 100, 150));
        // Pointer index 1 goes in the action's index bits (shift 8) to mark the second finger
        // coming down.
        v.dispatchTouchEvent(touch(3010, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 150, 200, 150));
        for (int i = 1; i <= 5; i++) {
            // The fingers move 12 px apart each on each of five steps, so their gap grows from 100
            // to 220 px, a 2.2× spread.
            v.dispatchTouchEvent(touch(3010 + 20 * i, MotionEvent.ACTION_MOVE, 100 - 12 * i, 150, 200 + 12 * i, 150));
        }
        v.dispatchTouchEvent(touch(3200, MotionEvent.ACTION_POINTER_UP | (1 << 8), 40, 150, 260, 150));
        assertTrue("pinch zooms in", v.mSaveScale > 1.1f);
    }

    @Test
    public void radarFramesPlayOldestFirstHalfASecondEachAndLoop() throws Exception {
        List<String> asked = new ArrayList<String>(); // the radar images the app asks the server for
        // Each HTTP request made through URLConnection asks the default ResponseCache first;
        // returning null from get means nothing is cached, so the request still goes out and only
        // its path is recorded.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (uri.getPath().startsWith("/rainradarimage/")) {
                    // Downloads can run on other threads, so additions to the list are
                    // synchronized.
                    synchronized (asked) {
                        asked.add(uri.getPath());
                    }
                }
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        RainRadarView v = radar(home(AMSTERDAM, "Amsterdam", "135"));
        List<String> times = new ArrayList<String>();
        List<Long> at = new ArrayList<Long>();
        AppDriver.waitUntil(15000, () -> {
            String time = lastText(draw(v));
            // Only a change of label is recorded, so the polling rate does not matter; nine
            // changes cover the six frames plus the first three again.
            if (!time.isEmpty() && (times.isEmpty() || !time.equals(times.get(times.size() - 1)))) {
                times.add(time);
                at.add(System.currentTimeMillis());
            }
            return times.size() >= 9;
        });
        assertEquals(times.toString(), 9, times.size());
        for (int i = 1; i < 6; i++) { // six frames served, ten minutes apart
            // LocalTime.until is negative across midnight: from 23:50 to 00:00 it gives −1430, and
            // adding 1440 then taking the remainder gives 10.
            long step = LocalTime.parse(times.get(i - 1)).until(LocalTime.parse(times.get(i)), ChronoUnit.MINUTES);
            assertEquals(times.toString(), 10, (step + 1440) % 1440);
        }
        assertEquals(times.subList(0, 3), times.subList(6, 9)); // then the first again
        // Starts at the second gap because the first time is taken whenever polling first saw a
        // label, possibly late in that frame.
        for (int i = 2; i < 9; i++) {
            assertTrue(times + " " + at, at.get(i) - at.get(i - 1) >= 300); // each frame stays 500 ms
        }
        // Removed before the asserts so that requests made after this point are not recorded.
        ResponseCache.setDefault(null);
        assertEquals(asked.toString(), 6, new HashSet<String>(asked).size());
        assertTrue("each frame downloaded once, the first maybe again for the still: " + asked, asked.size() <= 7);
    }

    @Test
    public void withoutRadarTheHomeScreenSwitchesToTheWeatherMap() throws Exception {
        ForecastActivity a = home("4163337", "London", "165"); // the server has no radar frames there
        assertTrue(AppDriver.waitUntil(20000, () -> shown(a) instanceof WMapFragment));
        // The automatic switch also records entry 1 as the current map.
        assertEquals(map(1), AbstractActivity.sCurrentMap);
        assertEquals(a.getString(R.string.radar_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(mapSymbols(a)[0] > 0);
    }

    @Test
    public void dayPagerShowsTwoDaysAPageAndOpensTheTwelveHourScreen() throws Exception {
        ForecastActivity a = home(AMSTERDAM, "Amsterdam", "135");
        radar(a);
        ViewPager pager = (ViewPager) a.findViewById(R.id.weather_gallery);
        assertTrue(AppDriver.waitUntil(20000, () -> pager.getAdapter() != null));
        assertEquals(7, pager.getAdapter().getCount()); // 14 days served
        assertTrue(AppDriver.screen(a), AppDriver.screen(a).contains("[" + a.getString(R.string.today_title) + "]"));
        // ViewPager keeps neighbouring pages as children too, so only the child whose left edge
        // equals the scroll position, the page in view, is clicked.
        for (int page : new int[] {0, 3}) {
            pager.setCurrentItem(page, false);
            AppDriver.settle(100);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    pager.getChildAt(i).performClick();
                }
            }
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(TwelveHourForecastActivity.class.getName(), next.getComponent().getClassName());
            // The twelve-hour screen receives the index of the page that was clicked.
            assertEquals(page, next.getIntExtra("position", -1));
        }
    }

    @Test
    public void pagerPageCountFollowsTheDaysServed() throws Exception {
        AppDriver.boot();
        Application app = RuntimeEnvironment.getApplication();
        // The same Amsterdam details requested for different day counts; the third constructor
        // argument differs between the two adapters, and the expected page counts pin how each one
        // turns the days into pages.
        assertEquals(3, new RainRadarLintAdapter(app, APIHelper.getWeatherDetails(app, "json", AMSTERDAM, "1D", "0", "4"), 14).getCount());
        assertEquals(7, new RainRadarLintAdapter(app, APIHelper.getWeatherDetails(app, "json", AMSTERDAM, "1D", "0", "15"), 14).getCount());
        assertEquals(5, new WMapLintAdapter(app, APIHelper.getWeatherDetails(app, "json", AMSTERDAM, "1D", "0", "4"), 7).getCount());
        assertEquals(7, new WMapLintAdapter(app, APIHelper.getWeatherDetails(app, "json", AMSTERDAM, "1D", "0", "13"), 7).getCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void twoMapsLoadingAtOnceKeepEachItsOwnSymbols() throws Exception {
        AppDriver.boot();
        LocationModel place = new LocationModel(AMSTERDAM, "Amsterdam", "135", "", "Europa");
        AbstractActivity.sCurrentLocation = place;
        FragmentActivity host = Robolectric.buildActivity(AbstractWeatherActivity.class).setup().get(); // its files in this test's folder
        ByteArrayOutputStream background = new ByteArrayOutputStream();
        // A blank 512×512 JPEG serves as the first map's background bytes; the second map gets
        // none.
        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, background);
        host.getSupportFragmentManager().beginTransaction() // the weather map and, while it loads, the wind map
                .add(android.R.id.content, WMapFragment.newInstance(place, map(1), background.toByteArray()))
                .add(android.R.id.content, WMapFragment.newInstance(place, map(2), null)).commit();
        // Each map stores its plot points under its own name plus "_135", so both keys must appear
        // before the contents are compared.
        assertTrue(AppDriver.waitUntil(20000, () -> AbstractActivity.loadArrayList(host, map(1) + "_135") != null
                && AbstractActivity.loadArrayList(host, map(2) + "_135") != null));
        List<Boolean> withTemperatures = new ArrayList<Boolean>();
        for (int i = 1; i <= 2; i++) {
            List<PlotLocationModel> symbols = (List<PlotLocationModel>) AbstractActivity.loadArrayList(host, map(i) + "_135");
            // The first symbol's first day shows whether that list carries temperatures.
            withTemperatures.add(!symbols.get(0).getDays().get(0).getTemperature().isEmpty());
        }
        // The weather map's list has temperatures and the wind map's has none, so neither load
        // overwrote the other's list.
        assertEquals(List.of(true, false), withTemperatures);

        ViewGroup content = host.findViewById(android.R.id.content);
        // The test passes if adding the view and removing it again raises nothing.
        WMapView bare = new WMapView(host);
        content.addView(bare);
        content.removeView(bare); // gone before any setup
    }

    @Test
    public void chosenWeatherMapShowsSymbolsAndTemperaturesAndIsKept() throws Exception {
        ForecastActivity a = home(AMSTERDAM, "Amsterdam", "135");
        radar(a);
        assertTrue(AppDriver.waitUntil(20000, () -> ((ViewPager) a.findViewById(R.id.weather_gallery)).getAdapter() != null));
        a.findViewById(R.id.settings_button).performClick();
        AppDriver.settle(100);
        // The settings dialog already lists the last map before one is chosen.
        assertTrue(AppDriver.screen(a).contains("[" + map(3) + "]"));
        chooseMap(a, 1);
        assertTrue(AppDriver.waitUntil(5000, () -> shown(a) instanceof WMapFragment));
        int[] drawn = mapSymbols(a);
        assertEquals(drawn[0], drawn[1]); // a temperature under every symbol
        ViewPager pager = (ViewPager) a.findViewById(R.id.weather_gallery);
        assertEquals(7, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TwelveHourForecastActivity.class.getName(), next.getComponent().getClassName());
        // This pager sends the clicked page under "positionGallery", not under "position" as the
        // radar screen's pager does.
        assertEquals(0, next.getIntExtra("positionGallery", -1));

        Fragment chosen = shown(a);
        // After this broadcast the shown fragment must stay the same instance.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("change_default_map"));
        AppDriver.settle(300);
        assertSame(chosen, shown(a));
        // The default of true makes the assert fail if the key is missing, so the preference must
        // be stored as false.
        assertFalse(a.getSharedPreferences("weeronline", 0).getBoolean("isSelected", true));
    }

    private static View banner(Activity a) {
        ViewGroup container = (ViewGroup) a.findViewById(R.id.bannercontainer);
        // The banner is the container's last child; null when the container is empty.
        return container.getChildCount() == 0 ? null : container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void eachMapChoiceShowsItsMap() throws Exception {
        ForecastActivity a = home(AMSTERDAM, "Amsterdam", "135");
        radar(a);
        assertTrue("the unpaid home screen's banner", banner(a) instanceof PublisherAdView && banner(a).isShown());
        Robolectric.buildService(UpdateImagesService.class).create().startCommand(0, 1); // score symbols
        // Waits until the service has stored this symbol, so the score map has images to draw.
        assertTrue(AppDriver.waitUntil(20000, () -> WeerOnlineDataStorage.getInstance(a).existsSymbol("algemeen_1")));
        chooseMap(a, 2);
        assertTrue(AppDriver.waitUntil(5000, () -> shown(a) instanceof WMapFragment));
        assertEquals(map(2), AbstractActivity.sCurrentMap);
        // The wind map draws symbols but no text.
        assertEquals(0, mapSymbols(a)[1]); // wind symbols, no temperatures
        chooseMap(a, 3);
        // The score map is recognised by its fragment's "weather_map" argument, since it is not
        // told apart by class here.
        assertTrue(AppDriver.waitUntil(5000, () -> map(3).equals(shown(a).getArguments().getString("weather_map"))));
        assertTrue(mapSymbols(a)[0] > 0);
        Fragment score = shown(a);
        chooseMap(a, 3); // the map shown: the dialog only closes
        assertSame(score, shown(a));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(banner(a).isShown());
        chooseMap(a, 0);
        assertTrue(AppDriver.waitUntil(5000, () -> shown(a) instanceof RainRadarFragment));
        assertEquals(View.INVISIBLE, banner(a).getVisibility()); // none with the radar chosen
        BannersUtil.setRemoveAdvertisement(a, true);
        // With advertisements removed, a fresh home screen adds no banner at all.
        assertNull("paid: no banner", banner(AppDriver.start(new Intent(a, ForecastActivity.class))));
    }

    @Test
    public void headerInstructionsUploadQuestionAndRater() throws Exception {
        AppDriver.boot();
        Application app = RuntimeEnvironment.getApplication();
        // A stored upload model makes the home screen ask whether to upload it.
        AbstractActivity.saveModel(app, new UploadImageModel()); // a photo still waiting
        // Six earlier launches and a first launch four days back, in milliseconds, meet the
        // rater's thresholds on this start.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
                .putLong("date_first_launch", System.currentTimeMillis() - 4 * 86400000L).commit();
        ForecastActivity a = home(AMSTERDAM, "Amsterdam", "135");
        AlertDialog upload = null;
        AlertDialog rater = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf(null) yields "null", which matches neither title, so dialogs that are
            // not AlertDialogs are skipped.
            CharSequence title = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : null;
            if (a.getString(R.string.upload_photo_dialog_title).equals(String.valueOf(title))) {
                upload = (AlertDialog) d;
            } else if (a.getString(R.string.rate_title).equals(String.valueOf(title))) {
                rater = (AlertDialog) d;
            }
        }
        assertNotNull("the 7th launch after 3 days asks for a rating", rater);
        assertNotNull(upload);
        // The upload service starts only after the dialog's positive button, not when the dialog
        // appears.
        assertFalse(started(app, UploadService.class));
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(100);
        assertTrue(started(app, UploadService.class));

        assertEquals(View.VISIBLE, a.findViewById(R.id.instructionLayout).getVisibility());
        a.findViewById(R.id.closeInstructions).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.instructionLayout).getVisibility());
        a.findViewById(R.id.city_container).performClick();
        assertEquals(FavoritesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A new home screen keeps the instructions hidden, so closing them must have been stored,
        // not only applied to the open view.
        ForecastActivity again = (ForecastActivity) AppDriver.start(new Intent(app, ForecastActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.instructionLayout).getVisibility());
    }
}
