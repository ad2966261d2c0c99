package com.ixtafen.weeronline.photofeature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.ixtafen.weeronline.AppDriver;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.UploadService;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.network.APIHelper;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    static final LocationModel AMSTERDAM = new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets time pass on the main looper too (Picasso batches its deliveries), until the condition holds. */
    static boolean run(long millis, BooleanSupplier condition) {
        return AppDriver.waitUntil(millis, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Launches with Amsterdam preferred and Rotterdam as favourite, and opens the menu's "photos" item. */
    static ActivityController<PhotoGalleryActivity> gallery(int morePhotos) throws Exception {
        AppDriver.boot();
        LocationModel preferred = new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa");
        preferred.setPreferred(true);
        WeerOnlineDataStorage.getInstance(app()).insertLocation(preferred);
        WeerOnlineDataStorage.getInstance(app()).insertLocation(new LocationModel("4058101", "Rotterdam", "135", "Nederland", "Europa"));
        Activity forecast = AppDriver.launch();
        serverPhotos(AMSTERDAM, morePhotos);
        // The system's part: it creates UploadService for the gallery's bindService.
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UploadService.class), service.onBind(null));
        shadowOf(forecast).clickMenuItem(R.id.photos);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<PhotoGalleryActivity> gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup();
        assertTrue(run(10000, () -> count(gallery.get()) > 0));
        return gallery;
    }

    static GridView grid(Activity gallery) {
        return ((PhotoGalleryGridView) gallery.findViewById(R.id.grid_view)).getGridView().getRefreshableView();
    }

    static int count(Activity gallery) {
        return grid(gallery).getAdapter() == null ? -1 : grid(gallery).getAdapter().getCount();
    }

    static String id(Activity gallery, int position) {
        return ((PhotoModel) grid(gallery).getAdapter().getItem(position)).getmImageID();
    }

    /** True once Picasso has put a picture of this width into the view (the placeholders are smaller). */
    static boolean shows(ImageView view, int width) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
    }

    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        run(200, () -> false);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A picture file, as a camera or the photo library would leave it. */
    static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Sends the result the started screen set back to the screen that started it. */
    static void answer(Activity caller, Activity started) {
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Photos for a city straight through the app's API client (token, then multipart upload). */
    static void serverPhotos(LocationModel city, int n) throws Exception {
        File file = picture(new File(app().getFilesDir(), "p.png"), 64, 48);
        for (int i = 0; i < n; i++) {
            UploadImageModel model = new UploadImageModel();
            model.setTitle("P" + i);
            model.setLocationModel(city);
            model.setPhotoModel(new PhotoModel("0", file.getPath(), 0));
            model.setToken(APIHelper.getStringToken(app(), null, null, model.getMetaDataFieldsJSON()));
            assertNotNull(APIHelper.uploadImage(app(), null, model, (done, total) -> { }));
        }
    }

    static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void galleryPagesRefreshAndCity() throws Exception {
        ActivityController<PhotoGalleryActivity> controller = gallery(23);
        PhotoGalleryActivity gallery = controller.get();
        assertEquals(20, count(gallery));
        assertEquals("27", id(gallery, 0));
        assertTrue(run(5000, () -> shows((ImageView) grid(gallery).getChildAt(0).findViewById(R.id.photo_gallery_thumb), 64)));
        assertTrue(gallery.findViewById(R.id.topbar_camera_button).isEnabled());

        // Scrolling to the end loads the next page.
        grid(gallery).setSelection(19);
        assertTrue(run(10000, () -> count(gallery) == 25));
        assertEquals("1", id(gallery, 24));

        // Pulling down reloads the first page, with a photo sent meanwhile.
        serverPhotos(AMSTERDAM, 1);
        grid(gallery).setSelection(0);
        run(300, () -> false);
        drag(((PhotoGalleryGridView) gallery.findViewById(R.id.grid_view)).getGridView(), 10, 400);
        assertTrue(run(10000, () -> count(gallery) == 20 && id(gallery, 0).equals("28")));

        // The header picks another favourite.
        controller.pause();
        gallery.findViewById(R.id.city_container).performClick();
        Activity favorites = AppDriver.follow(5000);
        ListView list = favorites.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Rotterdam".equals(((LocationModel) list.getItemAtPosition(i)).getCityName())) {
                list.performItemClick(null, i, i);
            }
        }
        favorites.onBackPressed();
        answer(gallery, favorites);
        controller.resume();
        assertTrue(run(10000, () -> count(gallery) == 1 && id(gallery, 0).equals("3")));
        assertEquals("Rotterdam (wijzig)", text(gallery, R.id.city));
    }

    static PhotoGalleryDetailImageActivity detail(Activity gallery, int position) {
        grid(gallery).performItemClick(grid(gallery).getChildAt(position), position, position);
        PhotoGalleryDetailImageActivity detail = (PhotoGalleryDetailImageActivity) AppDriver.follow(10000);
        assertTrue(run(5000, () -> text(detail, R.id.user_name).length() > 0));
        return detail;
    }

    @Test
    public void detailSwipesAndFlagsTheShownPhoto() throws Exception {
        PhotoGalleryActivity gallery = gallery(0).get();
        PhotoGalleryDetailImageActivity detail = detail(gallery, 0);
        assertEquals("Bram", text(detail, R.id.user_name));
        assertEquals("Buien boven het IJ", text(detail, R.id.cut_description));
        assertEquals("Donkere wolken boven het water", text(detail, R.id.description));
        assertTrue(text(detail, R.id.date_time).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
        ViewPager pager = detail.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        assertTrue(run(5000, () -> text(detail, R.id.user_name).equals("Anna")));
        assertTrue(run(5000, () -> shows((ImageView) pager.getChildAt(0).findViewById(R.id.image), 640)
                || shows((ImageView) pager.getChildAt(1).findViewById(R.id.image), 640)));

        detail.findViewById(R.id.flag_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(run(5000, () -> pager.getAdapter().getCount() == 1));
        assertTrue(run(5000, () -> text(detail, R.id.user_name).equals("Bram")));
        assertEquals(1, APIHelper.getThumbnailsByGeoID(app(), "nl", null, "4058223", 320, 480, 20, 0).get(1).getmImageFlags());
        detail.onBackPressed();
        assertTrue(run(5000, () -> count(gallery) == 1 && id(gallery, 0).equals("2")));
    }

    @Test
    public void sharesToFacebookWallAndAlbum() throws Exception {
        PhotoGalleryActivity gallery = gallery(0).get();
        String url = ((PhotoModel) grid(gallery).getAdapter().getItem(0)).getmImageUrl();
        PhotoGalleryDetailImageActivity detail = detail(gallery, 0);
        detail.findViewById(R.id.topbar_shared_button).performClick();
        dialog().findViewById(R.id.btn_share_facebook).performClick();
        run(300, () -> false);
        assertNull(dialog());
        // Signed in now: the wall and the album each take the photo with the text written.
        for (int button : new int[] {R.id.btn_share_facebook, R.id.btn_share_facebook_weeronline}) {
            ShadowToast.reset();
            Picasso.with(app()).invalidate(url); // not in memory: Picasso fetches it again
            detail.findViewById(R.id.topbar_shared_button).performClick();
            dialog().findViewById(button).performClick();
            run(300, () -> false);
            EditText input = (EditText) ((ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
            assertEquals("Donkere wolken boven het water", input.getText().toString());
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(run(10000, () -> {
                System.gc();
                return "Geplaatst op Facebook.".equals(ShadowToast.getTextOfLatestToast());
            }));
        }
    }
}
