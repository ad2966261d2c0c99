/*
 * Robolectric tests of the photo feature: gallery paging, refresh and place choice, the detail
 * screen, sharing, uploads from the library and the camera, and the upload queue run by
 * UploadService. gallery() sets up a device in several steps. It stores two places and sends
 * photos to the local ApiServer through the app's own APIHelper. It registers MediaStand under
 * MediaStore.AUTHORITY, adds one camera, and binds an UploadService instance for the gallery.
 * Picasso, the API calls and the upload worker all deliver later, so run() polls while advancing
 * the main looper in 20 ms steps. The queue tests synchronize on ApiServer's private photos object
 * to keep a request in flight, and read the worker thread's state through a probe service to know
 * when it is waiting.
 */
package com.ixtafen.weeronline.photofeature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.database.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.*;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.ixtafen.weeronline.*;
import com.ixtafen.weeronline.network.APIHelper;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import apiserver.*;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
	/**
	 * Preferred place in gallery() and the place of every photo built by photo().
	 */
	static final LocationModel AMSTERDAM = new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa");

	static Application app() { return RuntimeEnvironment.getApplication(); }

	/** Lets time pass on the main looper too (Picasso delivers in timed batches) until the condition holds. */
	static boolean run(long millis, BooleanSupplier condition) {
		// Each poll first idles the main looper for 20 ms, so delayed main-thread posts can run
		// before the condition is checked. The result is whether the condition held within millis.
		return AppDriver.waitUntil(millis, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** The device's media store, as the app asks it: a picked picture's file; the scan of the camera's file. */
	public static class MediaStand extends ContentProvider {
		/**
		 * Path returned by query. Both call and the tests set it directly.
		 */
		static String sPath;

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Every query, whatever its uri, answers one row whose DATA column is sPath.
			MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			row.addRow(new Object[] {sPath});
			return row;
		}

		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// call records the given path and answers with a fixed content uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			sPath = path;
			return out;
		}

		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Launches with Amsterdam preferred and Rotterdam as favourite, and opens the menu's "photos" item. */
	static ActivityController<PhotoGalleryActivity> gallery(int morePhotos) throws Exception {
		AppDriver.boot();
		AbstractActivity.sCurrentLocation = null; // a fresh device: the place comes from the stored favourites
		AMSTERDAM.setPreferred(true);
		WeerOnlineDataStorage.getInstance(app()).insertLocation(AMSTERDAM);
		WeerOnlineDataStorage.getInstance(app()).insertLocation(new LocationModel("4058101", "Rotterdam", "135", "Nederland", "Europa"));
		Activity forecast = AppDriver.launch();
		// Photos are sent after launch and set on Amsterdam. The count given here is added to the
		// photos the server already holds for that place.
		serverPhotos(morePhotos);
		// Registers MediaStand so the app's MediaStore queries and calls reach it.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// A ResolveInfo makes the image-capture intent resolvable, so the camera choice can start
		// it.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
		// The system's part: it creates UploadService for the gallery's bindService.
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		// Any bindService for UploadService now gets the binder of this created service.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UploadService.class), service.onBind(null));
		shadowOf(forecast).clickMenuItem(R.id.photos);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// setup runs the gallery through create, start and resume with the intent the menu click
		// started.
		ActivityController<PhotoGalleryActivity> gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup();
		// Waits until the first page is in the adapter.
		assertTrue(run(10000, () -> count(gallery.get()) > 0));
		return gallery;
	}

	static GridView grid(Activity gallery) {
		// The GridView sits inside a pull-to-refresh wrapper.
		return ((PhotoGalleryGridView) gallery.findViewById(R.id.grid_view)).getGridView().getRefreshableView();
	}

	/**
	 * Returns -1 while no adapter is set yet, so "count > 0" stays false until data arrives.
	 */
	static int count(Activity gallery) { return grid(gallery).getAdapter() == null ? -1 : grid(gallery).getAdapter().getCount(); }

	static String id(Activity gallery, int position) { return ((PhotoModel) grid(gallery).getAdapter().getItem(position)).getmImageID(); }

	/** True once Picasso put a picture this wide in the view (placeholders are smaller). */
	static boolean shows(View view, int width) {
		ImageView image = (ImageView) view;
		// Checks the bitmap width, so a loaded picture is told apart from a placeholder drawable.
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
	}

	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// Searches from the newest shown dialog. ProgressDialog is skipped because it is also
			// an AlertDialog. The result is null when no matching dialog is showing.
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
		}
		return null;
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		// The condition never holds, so the full 200 ms pass for the button's effects.
		run(200, () -> false);
	}

	static String text(Activity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

	static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		// Writes a black PNG of the given size. The tests use 64 pixels wide for thumbnails and
		// 1024 for uploads.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** The started screen's result, back to the screen that started it. */
	static void answer(Activity caller, Activity started) {
		// The started screen's own intent serves as the request being answered.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	static UploadImageModel photo(String title, File file) {
		UploadImageModel model = new UploadImageModel();
		model.setTitle(title);
		model.setLocationModel(AMSTERDAM);
		model.setPhotoModel(new PhotoModel("0", file.getPath(), 0));
		return model;
	}

	/** Amsterdam photos sent by the app's API client (token, then multipart upload). */
	static void serverPhotos(int n) throws Exception {
		File file = picture(new File(app().getFilesDir(), "p.png"), 64, 48);
		for (int i = 0; i < n; i++) {
			UploadImageModel model = photo("P" + i, file);
			// A token is requested first with the model's metadata JSON, then the image is
			// uploaded with it. A null upload result fails the call.
			model.setToken(APIHelper.getStringToken(app(), null, null, model.getMetaDataFieldsJSON()));
			assertNotNull(APIHelper.uploadImage(app(), null, model, (done, total) -> { }));
		}
	}

	static void pull(Activity gallery) {
		// Down at y 10, then a move and up at y 400: a 390-pixel downward drag at x 50 on the
		// grid, which triggers the gallery's pull to refresh.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
			((PhotoGalleryGridView) gallery.findViewById(R.id.grid_view)).getGridView().dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		}
	}

	@Test
	public void galleryPagesRefreshAndCity() throws Exception {
		ActivityController<PhotoGalleryActivity> controller = gallery(23);
		PhotoGalleryActivity gallery = controller.get();
		// 23 sent plus the 2 that gallery(0) finds already there makes 25 Amsterdam photos. The
		// first page holds 20, newest first.
		assertEquals(20, count(gallery));
		assertEquals("27", id(gallery, 0));
		assertTrue(run(5000, () -> shows(grid(gallery).getChildAt(0).findViewById(R.id.photo_gallery_thumb), 64)));
		assertTrue(gallery.findViewById(R.id.topbar_camera_button).isEnabled());

		// Scrolling to the end loads the next page.
		grid(gallery).setSelection(19);
		assertTrue(run(10000, () -> count(gallery) == 25));
		assertEquals("1", id(gallery, 24));

		// Pulling down reloads the first page, with a photo sent meanwhile.
		serverPhotos(1);
		// Scrolls back to the top and lets it settle before the pull.
		grid(gallery).setSelection(0);
		run(300, () -> false);
		pull(gallery);
		// The refreshed first page is still 20 items long and now starts with the newly sent
		// photo.
		assertTrue(run(10000, () -> count(gallery) == 20 && id(gallery, 0).equals("28")));

		// The header picks another favourite.
		controller.pause();
		gallery.findViewById(R.id.city_container).performClick();
		Activity favorites = AppDriver.follow(5000);
		ListView list = favorites.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Picks the Rotterdam row by its name, not by its position.
			if ("Rotterdam".equals(((LocationModel) list.getItemAtPosition(i)).getCityName())) list.performItemClick(null, i, i);
		}
		favorites.onBackPressed();
		answer(gallery, favorites);
		controller.resume();
		// Rotterdam has exactly one photo on the server.
		assertTrue(run(10000, () -> count(gallery) == 1 && id(gallery, 0).equals("3")));
		assertEquals("Rotterdam (wijzig)", text(gallery, R.id.city));
	}

	static PhotoGalleryDetailImageActivity detail(Activity gallery, int position) {
		// The visible child view of the grid is passed as the clicked item.
		grid(gallery).performItemClick(grid(gallery).getChildAt(position), position, position);
		PhotoGalleryDetailImageActivity detail = (PhotoGalleryDetailImageActivity) AppDriver.follow(10000);
		// A filled user name shows that the photo's details have arrived.
		assertTrue(run(5000, () -> text(detail, R.id.user_name).length() > 0));
		return detail;
	}

	@Test
	public void detailSwipesAndFlagsTheShownPhoto() throws Exception {
		PhotoGalleryActivity gallery = gallery(0).get();
		ApiServer.sGalleryStatus = 3; // the gallery status now allows no uploads and no full screen
		pull(gallery);
		assertTrue(run(5000, () -> !gallery.findViewById(R.id.topbar_camera_button).isEnabled()));
		grid(gallery).performItemClick(grid(gallery).getChildAt(0), 0, 0);
		// With uploads and full screen not allowed, a message is shown and no detail screen is
		// started.
		assertTrue(run(5000, () -> AppDriver.screen(gallery).contains("niet beschikbaar")));
		assertNull(shadowOf(app()).getNextStartedActivity());
		press(DialogInterface.BUTTON_POSITIVE);
		// Set back so that uploads are allowed again, as the enabled camera button below shows.
		ApiServer.sGalleryStatus = 15;
		pull(gallery);
		assertTrue(run(5000, () -> gallery.findViewById(R.id.topbar_camera_button).isEnabled()));
		PhotoGalleryDetailImageActivity detail = detail(gallery, 0); // newest first: photo 2, then 1
		assertEquals("Bram", text(detail, R.id.user_name));
		assertEquals("Buien boven het IJ", text(detail, R.id.cut_description));
		assertTrue(text(detail, R.id.date_time).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
		ViewPager pager = detail.findViewById(R.id.pager);
		// Moves to the second photo. Its details and full-size picture load afterwards.
		pager.setCurrentItem(1);
		assertTrue(run(5000, () -> text(detail, R.id.user_name).equals("Anna")));
		// Both pager children are checked, since either one may hold the shown page.
		assertTrue(run(5000, () -> shows(pager.getChildAt(0).findViewById(R.id.image), 640) || shows(pager.getChildAt(1).findViewById(R.id.image), 640)));

		// Flags the shown second photo. Once confirmed, the pager keeps only the first photo.
		detail.findViewById(R.id.flag_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(run(5000, () -> pager.getAdapter().getCount() == 1));
		assertTrue(run(5000, () -> text(detail, R.id.user_name).equals("Bram")));
		// The server's listing marks the flagged photo, item 1 of the first page, with flags value
		// 1.
		assertEquals(1, APIHelper.getThumbnailsByGeoID(app(), "nl", null, "4058223", 320, 480, 20, 0).get(1).getmImageFlags());
		detail.onBackPressed();
		assertTrue(run(5000, () -> count(gallery) == 1 && id(gallery, 0).equals("2")));
		serverPhotos(1); // a reload from the server leaves the flagged photo out too
		pull(gallery);
		// Two photos: the new one first, then photo 2. The flagged photo stays out.
		assertTrue(run(5000, () -> count(gallery) == 2 && id(gallery, 0).equals("5")));
	}

	@Test
	public void sharesToFacebookAndTwitter() throws Exception {
		PhotoGalleryActivity gallery = gallery(0).get();
		// This URL is invalidated in Picasso before each share below, so its image is fetched
		// again.
		String url = ((PhotoModel) grid(gallery).getAdapter().getItem(0)).getmImageUrl();
		// A detail screen opened and closed first: its cleaned Facebook manager is let go.
		grid(gallery).performItemClick(grid(gallery).getChildAt(1), 1, 1);
		Intent[] first = new Intent[1];
		// A one-cell array lets the lambda keep the intent it finds.
		assertTrue(run(10000, () -> (first[0] = shadowOf(app()).getNextStartedActivity()) != null));
		ActivityController<PhotoGalleryDetailImageActivity> closed = Robolectric.buildActivity(PhotoGalleryDetailImageActivity.class, first[0]).setup();
		// A weak reference, so the test can see when nothing holds the closed screen's Facebook
		// manager any more.
		java.lang.ref.WeakReference<Object> cleaned = new java.lang.ref.WeakReference<>(closed.get().facebookManager);
		closed.get().onBackPressed();
		closed.pause().stop().destroy();
		// Asks for garbage collection on each poll until the reference clears.
		assertTrue(run(2000, () -> { System.gc(); return cleaned.get() == null; }));
		PhotoGalleryDetailImageActivity detail = detail(gallery, 0);
		detail.findViewById(R.id.topbar_shared_button).performClick();
		dialog().findViewById(R.id.btn_share_facebook).performClick();
		// Answers the sign-in step that the Facebook share starts.
		AppDriver.answer(detail);
		run(300, () -> false);
		assertNotNull(app().getSharedPreferences("facebook-session", 0).getString("access_token", null)); // saved for this screen
		assertNotNull(dialog().findViewById(android.R.id.custom)); // signed in, the share went on: its text is asked
		// Each of the three buttons runs a full share: the dialog opens, the text is checked and
		// the share is confirmed.
		for (int button : new int[] {R.id.btn_share_facebook, R.id.btn_share_facebook_weeronline, R.id.btn_share_twitter}) {
			ShadowToast.reset();
			Picasso.with(app()).invalidate(url); // fetched again, not from memory
			detail.findViewById(R.id.topbar_shared_button).performClick();
			dialog().findViewById(button).performClick();
			if (button == R.id.btn_share_twitter) { // the browser signs in and sends the link back
				Intent[] page = new Intent[1];
				// The screen the Twitter share starts carries the sign-in page URL as its data.
				assertTrue(run(10000, () -> (page[0] = shadowOf(detail).getNextStartedActivity()) != null));
				HttpURLConnection browser = (HttpURLConnection) new URL(page[0].getDataString()).openConnection();
				// Redirects are not followed, so the Location header, the link back to the app,
				// can be read and passed to onNewIntent.
				browser.setInstanceFollowRedirects(false);
				detail.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
			}
			run(300, () -> false);
			// The text field is the first child of the first child of the dialog's custom view.
			EditText input = (EditText) ((ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
			assertEquals("Donkere wolken boven het water", input.getText().toString());
			press(DialogInterface.BUTTON_POSITIVE);
			String done = button == R.id.btn_share_twitter ? "Tweet verstuurd." : "Geplaatst op Facebook.";
			assertTrue(run(10000, () -> { System.gc(); return done.equals(ShadowToast.getTextOfLatestToast()); }));
		}
		// Index 1 of the first recorded tweet holds its text.
		assertEquals("Donkere wolken boven het water", TwitterServer.tweets.get(0)[1]);
	}

	@Test
	public void galleryOpensWithoutExternalStorage() throws Exception {
		// Reuses the intent of a gallery opened the usual way.
		Intent intent = gallery(0).getIntent();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // no external files folder
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
		// The two photos already on the server for Amsterdam still load.
		assertTrue(run(10000, () -> count(gallery) == 2));
	}

	@Test
	public void termsInALanguageWithoutTheirOwnAreShown() throws Exception {
		AppDriver.boot();
		// Switches to German qualifiers, so the screen has to choose a terms page for that
		// language.
		RuntimeEnvironment.setQualifiers("de");
		Activity terms = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
		String page = shadowOf((android.webkit.WebView) terms.findViewById(R.id.webViewTerms)).getLastLoadedUrl();
		app().getAssets().open(page.replace("file:///android_asset/", "")).close(); // throws when there is no such page
	}

	/** Fills the details screen and sends, through the terms (true when they came) and the Wi-Fi question. */
	static boolean details(Activity meta, String title) {
		((EditText) meta.findViewById(R.id.editTextUserName)).setText("Eva");
		((EditText) meta.findViewById(R.id.editTextTitle)).setText(title);
		// Sending the upload opens the terms screen only while they have not yet been agreed to.
		meta.findViewById(R.id.topbar_uploaden_button).performClick();
		// follow gives null within 300 ms when no terms screen was started.
		Activity terms = AppDriver.follow(300);
		if (terms != null) {
			terms.findViewById(R.id.topbar_agree_button).performClick();
			// The agree result goes back to the details screen, which then goes on sending.
			answer(meta, terms);
		}
		run(300, () -> false);
		assertTrue(AppDriver.screen(meta).contains("alleen via wifi"));
		press(DialogInterface.BUTTON_POSITIVE); // "Nee": not only over Wi-Fi
		// With the Facebook setting on, there is an extra screen to answer before the upload
		// completes.
		if (AbstractActivity.getPhotoSettingsFB()) {
			AppDriver.answer(meta); // signed in to Facebook first, then posted and sent
		}
		assertTrue(meta.isFinishing());
		// True only when the terms came. The first upload in uploadsFromLibraryAndCamera expects
		// true and the second expects false.
		return terms != null;
	}

	@Test
	public void uploadsFromLibraryAndCamera() throws Exception {
		ActivityController<PhotoGalleryActivity> controller = gallery(0);
		PhotoGalleryActivity gallery = controller.get();
		gallery.findViewById(R.id.topbar_camera_button).performClick();
		// Waits until the metadata fields have been served, since the model starts out empty.
		assertTrue(run(5000, () -> dialog() != null && PhotoGalleryActivity.sMetaDataModel != null
				&& !PhotoGalleryActivity.sMetaDataModel.getImageMetaDataFields().isEmpty())); // the served fields, not the empty model it starts with
		press(DialogInterface.BUTTON_POSITIVE); // library
		Intent pick = shadowOf(app()).getNextStartedActivity();
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The library file is created at the path MediaStand.query will return, before the pick
		// result arrives.
		picture(new File(MediaStand.sPath = app().getExternalFilesDir(null) + "/DCIM/library.png"), 1024, 768);
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Activity meta = AppDriver.follow(5000);
		// The place defaults to the preferred place.
		assertEquals("Amsterdam", text(meta, R.id.buttonLocation));
		meta.findViewById(R.id.topbar_uploaden_button).performClick();
		// Sending before the fields are filled only shows which required fields are missing.
		assertEquals("Vul de verplichte velden in: titel, Naam", text(meta, R.id.editTextWarning));
		assertTrue(details(meta, "Zon op het dak"));
		answer(gallery, meta);
		// Three photos: the two already there plus the new one, shown first.
		assertTrue(run(10000, () -> count(gallery) == 3 && id(gallery, 0).equals("5")));
		assertEquals("De foto is geüpload.", ShadowToast.getTextOfLatestToast());

		// The camera writes where the app asks; the place is picked this time, and the photo goes to the Facebook album too.
		AbstractActivity.savePhotoSettingsFB(true);
		gallery.findViewById(R.id.topbar_camera_button).performClick();
		assertTrue(run(5000, () -> dialog() != null));
		press(DialogInterface.BUTTON_NEGATIVE); // camera
		Intent shot = shadowOf(app()).getNextStartedActivity();
		// The camera's picture is written at the path MediaStand has recorded.
		picture(new File(MediaStand.sPath), 1024, 768);
		PhotoGalleryActivity back = controller.recreate().get(); // the system ended the gallery while the camera was in front
		// A camera result carries no data, so the recreated gallery has to find the file itself.
		shadowOf(back).receiveResult(shot, Activity.RESULT_OK, null);
		meta = AppDriver.follow(5000);
		meta.findViewById(R.id.buttonLocation).performClick();
		Activity place = AppDriver.follow(5000);
		ListView list = place.findViewById(android.R.id.list);
		// Waits until the place list holds more than one row before picking row 1.
		assertTrue(run(5000, () -> list.getCount() > 1));
		LocationModel picked = (LocationModel) list.getItemAtPosition(1);
		list.performItemClick(null, 1, 1);
		answer(meta, place);
		assertEquals(picked.getCityName(), text(meta, R.id.buttonLocation));
		assertFalse(details(meta, "Regenboog"));
		answer(back, meta);
		// The upload is looked up by the picked place's city id.
		assertTrue(run(10000, () -> APIHelper.getNumberImageByGeoID(app(), "nl", null, picked.getCityID()) > 0));
		// The Facebook album post shows up only in the "Facebook" log tag.
		assertTrue(run(5000, () -> ShadowLog.getLogsForTag("Facebook").stream().anyMatch(l -> l.msg.startsWith("POST " + app().getString(R.string.facebook_album_id) + "/photos"))));
	}

	/** Queued as the details screen does, then the service told to send. */
	static void queue(String title) throws Exception {
		// The model is saved to disk as the details screen does, and must save successfully.
		assertTrue(AbstractActivity.saveModel(app(), photo(title, picture(new File(app().getFilesDir(), title + ".png"), 1024, 768))));
		// Tells the service that the stored models changed.
		UploadService.needRewriteModel();
	}

	static boolean shown(Activity activity, int id) { return activity.findViewById(id).isShown(); }

	static NetworkInfo network(int type) {
		// Makes a connected network of the given type, to set as the active network.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	static String title(String imageId) {
		// Reads the value under key "2" of the image's value map. The tests match it against the
		// queued titles.
		return APIHelper.getSingleImageModel(app(), null, null, new PhotoModel(imageId, "", 0)).getmValuesMap().get("2");
	}

	@Test
	public void queueTriesAgainAndDiscards() throws Exception {
		PhotoGalleryActivity gallery = gallery(0).get();
		// Wi-Fi-only is off, so uploads go on any network.
		AbstractActivity.savePhotoSettingsWiFi(false);
		ApiServer.stop();
		queue("A");
		// With the server down, the upload fails and the try-again bar appears.
		assertTrue(run(10000, () -> shown(gallery, R.id.relative_layout_try_again)));
		// Restarts the server on the same port before retrying.
		ApiServer.start(AppDriver.PORT);
		gallery.findViewById(R.id.tryAgain).performClick();
		// The retried photo arrives as the third photo and is shown first.
		assertTrue(run(10000, () -> count(gallery) == 3 && id(gallery, 0).equals("5")));
		assertEquals("De foto is geüpload.", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(gallery, R.id.relative_layout_try_again) || shown(gallery, R.id.relative_layout_progress_bar));

		ApiServer.stop();
		queue("B");
		assertTrue(run(10000, () -> shown(gallery, R.id.relative_layout_try_again)));
		// Closing the bar discards the failed upload, so the stored queue is empty afterwards.
		gallery.findViewById(R.id.close_notification_button).performClick();
		assertFalse(shown(gallery, R.id.relative_layout_try_again));
		assertTrue(AbstractActivity.restoreUploadImageModels(app()).isEmpty());
	}

	@Test
	public void queueKeepsOrderWaitsForWifiAndCancels() throws Exception {
		PhotoGalleryActivity gallery = gallery(0).get();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
		// Mobile network with Wi-Fi-only on: the queue waits and the user is told it will send
		// once there is Wi-Fi.
		network.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		AbstractActivity.savePhotoSettingsWiFi(true);
		queue("A");
		queue("B");
		assertTrue(run(10000, () -> dialog() != null && AppDriver.screen(gallery).contains("zodra er wifi is")));
		press(DialogInterface.BUTTON_POSITIVE);
		network.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		// The broadcast lets the app notice the switch to Wi-Fi.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// 2 photos plus A and B makes 4.
		assertTrue(run(10000, () -> count(gallery) == 4));
		// The lower id holds A, so the queue sends in the order the photos were queued.
		assertTrue(title("5").startsWith("A") && title("6").startsWith("B"));

		// Cancelled while the server holds the request: nothing arrives and the queue is emptied.
		Field photos = ApiServer.class.getDeclaredField("photos");
		photos.setAccessible(true);
		// Holding this object's lock during C's upload is, per the comment above, what keeps the
		// server holding the request.
		synchronized (photos.get(null)) {
			queue("C");
			assertTrue(run(10000, () -> shown(gallery, R.id.relative_layout_progress_bar)));
			gallery.findViewById(R.id.button_cancel).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Het uploaden is gestopt.", ShadowToast.getTextOfLatestToast());
			assertFalse(shown(gallery, R.id.relative_layout_progress_bar));
		}
		assertTrue(run(10000, () -> AbstractActivity.restoreUploadImageModels(app()).isEmpty()));
		// Still 4, so C never arrived.
		assertEquals(4, APIHelper.getNumberImageByGeoID(app(), "nl", null, "4058223"));
	}

	@Test
	public void queueResendsOnWifiDuringFailedUploadAndCancelsWhileWaiting() throws Exception {
		PhotoGalleryActivity gallery = gallery(0).get();
		AbstractActivity.savePhotoSettingsWiFi(false);
		// Built but not created; it is used only to read the worker thread's state.
		UploadService probe = Robolectric.buildService(UploadService.class).get();
		Field photos = ApiServer.class.getDeclaredField("photos"), tokens = ApiServer.class.getDeclaredField("tokens");
		photos.setAccessible(true);
		tokens.setAccessible(true);
		// The server's issued tokens. A non-empty map shows a photo got its token but has not been
		// uploaded yet.
		Map<?, ?> issued = (Map<?, ?>) tokens.get(null);
		UploadService.notifyUploadThread(); // the worker starts and waits for photos
		assertTrue(run(5000, () -> probe.getUploadThreadState() == Thread.State.WAITING));
		// Wi-Fi comes between the photo's token and its upload, and the upload fails: the photo is sent again.
		queue("A");
		// The assertion in the update clause fails the test once 10 s pass without a token being
		// issued.
		for (long end = System.currentTimeMillis() + 10000; ; assertTrue(System.currentTimeMillis() < end)) {
			synchronized (photos.get(null)) {
				if (!issued.isEmpty()) {
					// Clearing the tokens makes the pending upload fail, while Wi-Fi arrives at
					// the same moment.
					issued.clear();
					shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
					app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
					run(200, () -> false);
					break;
				}
			}
		}
		// Empty while the worker waits again: a read that meets a model file being rewritten also finds no model.
		assertTrue(run(10000, () -> AbstractActivity.restoreUploadImageModels(app()).isEmpty() && probe.getUploadThreadState() == Thread.State.WAITING));
		// 2 photos plus A sent once makes 3, even though the upload was tried again.
		assertEquals(3, APIHelper.getNumberImageByGeoID(app(), "nl", null, "4058223"));

		// Cancel confirmed once the request failed and the service waits: the queue goes, the next photo is sent.
		synchronized (photos.get(null)) {
			// B is queued while the lock is held. Cancel is pressed, then the server is stopped so
			// the held request fails.
			queue("B");
			assertTrue(run(10000, () -> shown(gallery, R.id.relative_layout_progress_bar)));
			gallery.findViewById(R.id.button_cancel).performClick();
			ApiServer.stop();
		}
		// The dialog is confirmed only after the worker is back to waiting.
		assertTrue(run(10000, () -> probe.getUploadThreadState() == Thread.State.WAITING));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(run(10000, () -> AbstractActivity.restoreUploadImageModels(app()).isEmpty()));
		ApiServer.start(AppDriver.PORT);
		queue("C");
		// Queued after the server restarts, C is sent and the worker waits again.
		assertTrue(run(10000, () -> AbstractActivity.restoreUploadImageModels(app()).isEmpty() && probe.getUploadThreadState() == Thread.State.WAITING));
		assertTrue(title("5").startsWith("C"));
	}
}
