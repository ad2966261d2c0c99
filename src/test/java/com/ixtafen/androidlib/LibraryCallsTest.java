package com.ixtafen.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixtafen.androidlib.db.DBUtils;
import com.ixtafen.androidlib.googleanalytics.AnalyticsHelper;
import com.ixtafen.androidlib.media.camera.CameraUtils;
import com.ixtafen.androidlib.storage.StorageUtils;
import com.ixtafen.androidlib.utils.ApplicationInitializer;
import com.ixtafen.androidlib.utils.FileUtils;
import com.ixtafen.androidlib.utils.Utils;
import com.ixtafen.weeronline.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/** The public calls of the library's helpers, made as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Test
    public void databaseStoresFindsAndErasesRows() throws Exception {
        AppDriver.boot();
        Activity caller = Robolectric.buildActivity(XS2AndroidLibActivity.class).setup().get();
        DBUtils db = new DBUtils(caller, "lib.db", new String[] { "places" }, new String[] { "name", "code" },
                "CREATE TABLE places (name TEXT, code TEXT)");
        db.open();
        String[] keys = { "name", "code" };
        db.insertValues("places", keys, Arrays.asList(new String[] { "Utrecht", "De Bilt", "O'Neill" }, new String[] { "ut", "db", "on" }));
        assertEquals(Arrays.asList("De Bilt", "O'Neill", "Utrecht"), names(db.fetchAllData("places", "name")));
        assertEquals(Arrays.asList("O'Neill"), names(db.fetchSpecificData("places", "name", "'ne")));
        assertEquals(Arrays.asList("De Bilt"), names(db.fetchRealSpecificData("places", "name", "De Bilt")));
        // A call the checks refuse inserts nothing, and the next insert still goes in.
        db.insertValues("places", keys, Arrays.asList(new String[][] { { "Ede" } }));
        db.insertValues("places", keys, Arrays.asList(new String[] { "Ede" }, new String[] { "ed" }));
        assertEquals(4, names(db.fetchAllData("places", "name")).size());
        assertTrue(db.eraseTableContent("places"));
        assertFalse(db.eraseTableContent("places"));
        db.close();
    }

    @Test
    public void timesAndDatesReadAndWriteTheClock() throws Exception {
        Calendar noon = Utils.parseTimeStamp("2026-12-17 12:30:05");
        assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, Utils.parseTimeStamp("2026-12-17 00:30:05").get(Calendar.HOUR_OF_DAY));
        assertEquals(18, Utils.parseTimeStamp("2026-12-17 18:00:00").get(Calendar.HOUR_OF_DAY));
        assertEquals("2026-12-17 12:30:05", Utils.getDateString(noon, "-", true, true, false));
        assertEquals("17/12/2026", Utils.getDateString(noon, null, false, false, false));
        assertEquals("17.12.2026 12:30:05", Utils.getDateTimeFromMilis(noon.getTimeInMillis(), "."));
        assertEquals("Red car, <b>blue car</b>", Utils.makeItBold("Red car, blue car", "BLUE ", ", "));
        assertEquals("123", Utils.getOnlyNumerics("A1b2c3"));
        assertEquals("De Bilt", Utils.decodeURL("De+Bilt"));
        assertTrue(Utils.getBooleanFromString("1") && !Utils.getBooleanFromString("true"));
    }

    @Test
    @Config(shadows = DeviceGallery.class)
    public void filesGoToExternalStorageAndBackAsBase64() throws Exception {
        AppDriver.boot();
        Activity caller = Robolectric.buildActivity(XS2AndroidLibActivity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertTrue(StorageUtils.canWriteExternal());
        MediaStoreStandIn media = MediaStoreStandIn.register();
        String path = FileUtils.saveImageToPhone(caller, bitmap, "foto", "WeerFoto");
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().toString()) && new File(path).length() > 0);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        assertEquals("foto.png", Utils.getImageFileNameFromURI(caller, picked));
        assertEquals(android.util.Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), android.util.Base64.NO_WRAP),
                FileUtils.encodeFileToBase64(caller, picked));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(StorageUtils.canWriteExternal());
    }

    @Test
    public void cameraAnalyticsAndInitializerServeTheCaller() throws Exception {
        AppDriver.boot();
        Activity caller = Robolectric.buildActivity(XS2AndroidLibActivity.class).setup().get();
        MediaStoreStandIn media = MediaStoreStandIn.register();
        Uri external = CameraUtils.takePicture(caller, "/sdcard/WeerFoto/", "shot", 5);
        assertEquals("/sdcard/WeerFoto/shot", media.inserted.getAsString(MediaStore.Images.ImageColumns.DATA));
        Intent capture = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(external, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertNull(CameraUtils.takeVideo(caller, null, null, 6));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(caller).getNextStartedActivityForResult().intent.getAction());
        ApplicationInitializer.init(caller, "UA-1");
        assertTrue(ApplicationInitializer.metrics.widthPixels > 0);
        AnalyticsHelper.sendTracking("/kaart");
        AnalyticsHelper.sendTracking("");
        AnalyticsHelper.destroyTracking();
        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").stream().filter(l -> l.msg.startsWith("page view")).count());
    }

    /** The device's gallery adds a picture file as it is; the host's own decodes it with a decoder it lacks. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceGallery {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, imagePath);
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
        }
    }

    /** The device's media store: one row for the file it was given; inserts are kept. */
    public static class MediaStoreStandIn extends ContentProvider {
        String path;
        ContentValues inserted;

        static MediaStoreStandIn register() {
            return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME });
            row.addRow(new Object[] { path, new File(path).getName() });
            return row;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            path = values.getAsString(MediaStore.Images.ImageColumns.DATA);
            return ContentUris.withAppendedId(uri, 7);
        }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static java.util.List<String> names(Cursor cursor) {
        java.util.List<String> names = new java.util.ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }
}
