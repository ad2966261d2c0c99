package com.ixtafen.weeronline.forecast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppDriver;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.WeerOnlineDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home screen at a phone's size with the display's own font metrics (a class of its own: a sandbox of
 *  another graphics mode would keep its own replacement server on the one port). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenAtPhoneSizeTest {

    @Test
    public void dayTilesShowWholeBelowTheWholeRadarMap() throws Exception {
        ForecastActivity a = ForecastJobsTest.home(ForecastJobsTest.AMSTERDAM, "Amsterdam", "135");
        RainRadarView v = ForecastJobsTest.radar(a);
        ViewGroup days = a.findViewById(R.id.weather_gallery);
        assertTrue(AppDriver.waitUntil(20000, () -> days.getChildCount() > 0 && days.getChildAt(0).getHeight() > 0));
        Rect seen = new Rect();
        assertTrue(v.getLocalVisibleRect(seen) && seen.height() == v.getHeight());
        View score = days.getChildAt(0).findViewById(R.id.weather_score_icon);
        assertTrue("the day's score shows whole", score.getLocalVisibleRect(seen) && seen.height() == score.getHeight());
    }

    @Test
    public void withoutItsCountryMapTheHomeScreenComesBackFromAnotherScreen() throws Exception {
        AppDriver.boot();
        LocationModel place = new LocationModel(ForecastJobsTest.AMSTERDAM, "Amsterdam", "999", "", "Europa"); // a country the server has no map of
        place.setPreferred(true);
        WeerOnlineDataStorage db = WeerOnlineDataStorage.getInstance(RuntimeEnvironment.getApplication());
        for (LocationModel left : db.getLocations()) {
            db.deleteLocation(left.getCityID());
        }
        db.insertLocation(place);
        AbstractActivity.sCurrentLocation = place;
        // the stand-in picture kept in the resources' cache, as when no collection runs meanwhile
        BitmapDrawable cached = (BitmapDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.radar_not_available);
        ActivityController<ForecastActivity> home = Robolectric.buildActivity(ForecastActivity.class).setup();
        assertTrue(AppDriver.waitUntil(20000, () -> home.get().mBitmap != null));
        home.pause().stop().restart().start().resume(); // another screen, then back: the stand-in map once more
        assertTrue(AppDriver.waitUntil(20000, () -> home.get().mBitmap != null));
        AppDriver.settle(500);
        assertFalse(home.get().mBitmap.isRecycled() || cached.getBitmap().isRecycled());
    }
}
