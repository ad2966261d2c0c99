package com.ixtafen.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ixtafen.androidlib.view.VideoPlayerView;
import com.ixtafen.androidlib.view.utils.SegmentedControl;
import com.ixtafen.androidlib.view.utils.SoundDialog;
import com.ixtafen.androidlib.view.utils.TappableSurfaceView;
import com.ixtafen.weeronline.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import xs2.andlib.R;

/** The library's screens and views as a caller starts and uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Test
    public void slideShowShowsTheImageFromItsAddressWithItsCaption() throws Exception {
        AppDriver.boot();
        String base = RuntimeEnvironment.getApplication().getString(com.ixtafen.weeronline.R.string.api_base_url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSlideShowActivity.class)
                .putExtra(ImageSlideShowActivity.IMAGE_PARAM, base + "/symbol/png/zon")
                .putExtra(ImageSlideShowActivity.DESCRIPTION_PARAM, "Zon boven Utrecht");
        Activity show = Robolectric.buildActivity(ImageSlideShowActivity.class, intent).setup().get();
        ImageView image = show.findViewById(R.id.image_presentation);
        assertTrue(AppDriver.waitUntil(10000, () -> image.getDrawable() != null));
        assertEquals(48, image.getDrawable().getIntrinsicWidth());
        assertEquals("Zon boven Utrecht", ((TextView) show.findViewById(R.id.image_descritpion)).getText().toString());
    }

    @Test
    public void mapCentresOnThePlaceWithItsPinAndBalloon() throws Exception {
        AppDriver.boot();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XS2MapActivity.class).putExtra("name", "De%20Bilt")
                .putExtra("address", "<b>Utrechtseweg</b> 297").putExtra("lat", 52.1).putExtra("lon", 5.18);
        XS2MapActivity map = Robolectric.buildActivity(XS2MapActivity.class, intent).setup().get();
        MapView mapView = map.findViewById(R.id.mapView);
        AppDriver.settle(100);
        View balloon = mapView.getChildAt(0);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("De Bilt", ((TextView) balloon.findViewById(R.id.note_label)).getText().toString());
        assertEquals("Utrechtseweg 297", ((TextView) balloon.findViewById(R.id.note_text)).getText().toString());
        Point pin = mapView.getProjection().toPixels(new GeoPoint(52100000, 5180000), null);
        assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), pin);
        assertTrue(balloon.getBottom() <= pin.y);
        balloon.performClick();
        assertEquals(View.GONE, balloon.getVisibility());
        tap(mapView, pin.x + 2, pin.y + 2);
        assertEquals(View.VISIBLE, balloon.getVisibility());
    }

    @Test
    public void videoPlaysPausesAndShowsItsControlsOnATap() throws Exception {
        AppDriver.boot();
        String url = "http://127.0.0.1:8089/video.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 300));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
        });
        XS2AndroidLibActivity host = Robolectric.buildActivity(XS2AndroidLibActivity.class).setup().get();
        VideoPlayerView video = new VideoPlayerView(host, url);
        host.pushView(video);
        TappableSurfaceView surface = video.findViewById(R.id.surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(VideoPlayerView.player.isPlaying());
        View button = video.findViewById(R.id.MediaButton), panel = video.findViewById(R.id.bottom_panel);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tap(surface, 50, 50);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertFalse(VideoPlayerView.player.isPlaying());
        button.performClick();
        assertTrue(VideoPlayerView.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        ProgressBar timeline = video.findViewById(R.id.timeline);
        assertEquals(20000, timeline.getMax());
        assertTrue(timeline.getProgress() >= 5000);
        video.finish();
        assertNull(VideoPlayerView.player);
    }

    @Test
    public void segmentedControlShowsItsButtonsAndMarksThePressedOne() throws Exception {
        AppDriver.boot();
        Activity host = Robolectric.buildActivity(XS2AndroidLibActivity.class).setup().get();
        BitmapDrawable on = new BitmapDrawable(host.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        BitmapDrawable off = new BitmapDrawable(host.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        int[] pressed = { -1 };
        SegmentedControl control = new SegmentedControl(host, 3, on, off) {
            @Override
            public void handleClick(int i) {
                pressed[0] = i;
            }
        };
        assertEquals(3, control.getChildCount());
        assertEquals(on, control.getChildAt(0).getBackground());
        control.getChildAt(2).performClick();
        assertEquals(2, pressed[0]);
        assertEquals(off, control.getChildAt(0).getBackground());
        assertEquals(on, control.getChildAt(2).getBackground());
    }

    @Test
    public void soundDialogReportsVolumeKeys() throws Exception {
        AppDriver.boot();
        Activity host = Robolectric.buildActivity(XS2AndroidLibActivity.class).setup().get();
        SoundDialog dialog = new SoundDialog(host);
        dialog.setContentView(new TextView(host));
        int[] changes = { 0 };
        dialog.setVolumeChangeListener(() -> changes[0]++);
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(2, changes[0]);
    }

    @Test
    public void activityPushesAndPopsViewsAndAsksBeforeExit() throws Exception {
        AppDriver.boot();
        XS2AndroidLibActivity act = Robolectric.buildActivity(XS2AndroidLibActivity.class).setup().get();
        TextView first = new TextView(act), second = new TextView(act);
        act.pushView(first);
        assertNull(act.getViewFlipper().getInAnimation());
        act.pushView(second, act.DEFAULT_ANIMATION, act.DEFAULT_ANIMATION);
        assertEquals(second, act.getCurrentView());
        assertNotNull(act.getViewFlipper().getInAnimation());
        assertNotNull(act.getViewFlipper().getOutAnimation());
        act.popView();
        assertEquals(first, act.getCurrentView());
        assertEquals(1, act.getViewFlipper().getChildCount());
        act.showExitDialog();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.exit_dialog_label), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(100);
        assertFalse(exit.isShowing() || act.isFinishing());
        act.showExitDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(2000, act::isFinishing));
    }

    @Test
    public void groupStartsTheSplashAndClosesOnCloseAllOnly() throws Exception {
        AppDriver.boot();
        XS2AndroidLibActivityGroup group = Robolectric.buildActivity(XS2AndroidLibActivityGroup.class).setup().get();
        Activity splash = AppDriver.start(shadowOf(group).getNextStartedActivity());
        assertTrue(splash instanceof SplashActivity);
        assertTrue(AppDriver.waitUntil(5000, splash::isFinishing));
        assertEquals(group, XS2AndroidLibActivityGroup.getInstance());
        group.startTabActivity(XS2AndroidLibActivity.class);
        shadowOf(group).receiveResult(shadowOf(group).getNextStartedActivity(), XS2AndroidLibActivityGroup.TAB_VIEW_OTHER_TAB_OPENED, null);
        assertFalse(group.isFinishing());
        group.startTabActivity(XS2AndroidLibActivity.class);
        shadowOf(group).receiveResult(shadowOf(group).getNextStartedActivity(), XS2AndroidLibActivityGroup.RESULT_CLOSE_ALL, null);
        assertTrue(group.isFinishing());
    }

    static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
