/*
 * Robolectric tests of the weather screens: the twelve-hour pager with a page per favourite, the
 * 48-hour columns after a turn, the fortnight list, and the full report with Facebook and Twitter
 * sharing. Further tests drive TwelveHourForecastView and FortyeightHourForecastFragment directly
 * with data built by day(). home() saves Rotterdam and a preferred Amsterdam and starts the splash
 * screen; weather() and twelve() then open the twelve-hour screen and keep its controller in
 * twelve, which turn() and later lifecycle calls need. next(), forResult() and choose() do the
 * system's part: they read started intents from Robolectric's shadows and build each target
 * activity by hand. FortyEightHoursAtPhoneSizeTest reuses weather() and fortyEightHours(), which
 * is why they are not private.
 */
package com.ixtafen.weeronline.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtafen.share.twitter.TwitterDialog;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppDriver;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SplashWeerOnline;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.forecast.FixedViewPager;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.network.APIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import apiserver.ApiServer;
import apiserver.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {
	/**
	 * Set by twelve() and null until then; turn() and the lifecycle calls in several tests depend
	 * on it.
	 */
	ActivityController<TwelveHourForecastActivity> twelve;

	/** Amsterdam (current) and Rotterdam picked as the app saves a pick; the app launched at its home screen. */
	static Activity home() throws Exception {
		AppDriver.boot();
		// An empty list is set before the saves, so both saveLocation calls add to it.
		AbstractActivity.sCities = new ArrayList<>();
		AbstractActivity.saveLocation(app(), new LocationModel("4058101", "Rotterdam", "135", "Nederland", "Europa"));
		LocationModel amsterdam = new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa");
		amsterdam.setPreferred(true);
		AbstractActivity.saveLocation(app(), amsterdam);
		// Amsterdam is also made the current place, so the first twelve-hour page shows it.
		AbstractActivity.sCurrentLocation = amsterdam;
		Robolectric.buildActivity(SplashWeerOnline.class).setup();
		return AppDriver.follow(40000);
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The home screen's menu item "weather". */
	TwelveHourForecastActivity weather() throws Exception {
		shadowOf(home()).clickMenuItem(R.id.weather);
		return twelve();
	}

	TwelveHourForecastActivity twelve() {
		// The screen is built from the intent the previous screen started. Pages fill in after
		// setup, so the method waits until a page shows Amsterdam.
		twelve = Robolectric.buildActivity(TwelveHourForecastActivity.class, next()).setup();
		ViewGroup pager = twelve.get().findViewById(R.id.weather_gallery);
		AppDriver.waitUntil(30000, () -> page(pager, "Amsterdam") != null);
		return twelve.get();
	}

	static Intent next() {
		Intent[] i = new Intent[1];
		AppDriver.waitUntil(20000, () -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return i[0];
	}

	static View page(ViewGroup pager, String city) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Matches by prefix, because the city text may hold more than the name.
			if (text(pager.getChildAt(i), R.id.city).startsWith(city)) {
				return pager.getChildAt(i);
			}
		}
		// Null while no page shows the city yet, which makes it usable as a wait condition.
		return null;
	}

	/** The next screen the activity started for a result with this request code. */
	static Intent forResult(Activity a, int code) {
		// Consumes the queue of for-result intents and drops those with other codes, so a later
		// call never sees them. It returns null when none matches, which the home test expects
		// after its first tap.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;) {
			if (i.requestCode == code) {
				return i.intent;
			}
		}
		return null;
	}

	/** Chooses the city in the favourites screen the intent opens, and goes back. */
	static ActivityController<FavoritesActivity> choose(Intent intent, String city) {
		ActivityController<FavoritesActivity> favourites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup();
		ListView list = favourites.get().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row whose city name matches is tapped, and pressing back returns the choice.
			// The controller is returned so the caller can destroy it.
			if (city.equals(((LocationModel) list.getAdapter().getItem(i)).getCityName())) {
				shadowOf(list).performItemClick(i);
			}
		}
		favourites.get().onBackPressed();
		return favourites;
	}

	static String text(View v, int id) {
		// Returns an empty string when the view is missing or is not a TextView, so callers can
		// use startsWith and equals without a null check.
		return v.findViewById(id) instanceof TextView ? ((TextView) v.findViewById(id)).getText().toString() : "";
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@SuppressWarnings("unchecked")
	static ArrayList<DayModel> days(String city) {
		// Unchecked cast: the file named "weatherdetails12h_" plus the city id is read back as the
		// list of days the app saved.
		return (ArrayList<DayModel>) AbstractActivity.loadArrayList(app(), "weatherdetails12h_" + city);
	}

	/** The device turned: the screen keeps its activity (it handles orientation changes). */
	void turn(int orientation) {
		// Copies the current configuration and changes only the orientation. configurationChange
		// hands it to the same activity.
		Configuration c = new Configuration(twelve.get().getResources().getConfiguration());
		c.orientation = orientation;
		twelve.configurationChange(c);
	}

	@Test
	public void twelveHourPagePerFavouriteRebuiltOnPlaceChange() throws Exception {
		TwelveHourForecastActivity a = weather();
		FixedViewPager pager = a.findViewById(R.id.weather_gallery);
		View page = page(pager, "Amsterdam");
		DayModel today = days("4058223").get(0);
		// The pager has one page per saved place (two) and starts at the first. Today's morning,
		// evening and wind symbols show as tags, and the rain chance gets a percent sign.
		assertEquals(List.of(2, 0, today.getWeatherSymbolMorningID(), today.getWeatherSymbolEveningID(), today.getWindSymbolID(),
				today.getPrecipitationChance() + "%"), List.of(pager.getAdapter().getCount(), pager.getCurrentItem(),
				page.findViewById(R.id.today_morning).getTag(), page.findViewById(R.id.today_evening).getTag(),
				page.findViewById(R.id.today_wind).getTag(), text(page, R.id.today_precipitation)));
		assertTrue(text(page, R.id.summary).startsWith("Vandaag overwegend"));
		// The photo count loads later; with 2 photos the second thumbnail is shown and the third
		// stays gone.
		assertTrue(AppDriver.waitUntil(20000, () -> text(page, R.id.gallery_size).equals("2")));
		assertEquals(List.of(View.VISIBLE, View.GONE), List.of(page.findViewById(R.id.second_gallery_image).getVisibility(),
				page.findViewById(R.id.third_gallery_image).getVisibility()));
		page.findViewById(R.id.gallery_size).performClick();
		assertTrue(next().getComponent().getClassName().endsWith(".PhotoGalleryActivity"));

		page.findViewById(R.id.city_container).performClick();
		// The old adapter is kept so the test can wait for the pager to be rebuilt after the place
		// changes.
		Object before = pager.getAdapter();
		choose(forResult(a, 23), "Rotterdam").destroy();
		assertTrue(AppDriver.waitUntil(30000, () -> pager.getAdapter() != before));
		// The rebuilt pager puts Rotterdam first, read back from the "LOCATION" argument of the
		// first fragment, and shows it.
		LocationModel first = ((TwelveHourForecastAdapter) pager.getAdapter()).getItem(0).getArguments().getParcelable("LOCATION");
		assertEquals(List.of("Rotterdam", 0), List.of(first.getCityName(), pager.getCurrentItem()));
	}

	@Test
	public void homePagerTapOpensTwelveHoursOrOnLaterDaysTheFortnight() throws Exception {
		Activity home = home();
		assertTrue(AppDriver.waitUntil(20000, () -> home.findViewById(R.id.weather_gallery) instanceof ViewGroup
				&& ((ViewGroup) home.findViewById(R.id.weather_gallery)).getChildCount() > 1));
		ViewGroup days = home.findViewById(R.id.weather_gallery);
		days.getChildAt(0).performClick(); // today and tomorrow
		// Tapping the first day pair opens only the twelve-hour screen; no screen is started with
		// request code 23.
		assertEquals(null, forResult(twelve(), 23));
		days.getChildAt(1).performClick(); // the next two days
		// The second pair opens the twelve-hour screen, which in turn starts the fortnight for
		// Amsterdam with request code 23.
		Intent fortnight = forResult(twelve(), 23);
		assertEquals(FortnightForecastActivity.class.getName(), fortnight.getComponent().getClassName());
		assertEquals("Amsterdam", ((LocationModel) fortnight.getParcelableExtra("LOCATION")).getCityName());
	}

	/** Amsterdam's 48-hour button and the device turned as it asks: the 16 columns, laid out. */
	ViewGroup fortyEightHours(TwelveHourForecastActivity a) {
		page(a.findViewById(R.id.weather_gallery), "Amsterdam").findViewById(R.id.button_flip_48).performClick();
		// The 48-hour button only requests landscape, so the test turns the device itself.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		turn(Configuration.ORIENTATION_LANDSCAPE);
		// Waits for all 16 columns and a width above 0, meaning the row has been laid out.
		assertTrue(AppDriver.waitUntil(20000, () -> a.findViewById(R.id.listview) != null
				&& ((ViewGroup) a.findViewById(R.id.listview)).getChildCount() == 16 && a.findViewById(R.id.listview).getWidth() > 0));
		return a.findViewById(R.id.listview);
	}

	@Test
	public void fortyEightHoursByTurningAndBack() throws Exception {
		TwelveHourForecastActivity a = weather();
		fortyEightHours(a);
		assertEquals(View.GONE, a.findViewById(R.id.weather_gallery).getVisibility());
		a.findViewById(R.id.button_flip_12).performClick();
		// The 12-hour button requests portrait again; after the turn the gallery returns and the
		// fragment container is hidden.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		turn(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(List.of(View.VISIBLE, View.GONE), List.of(a.findViewById(R.id.weather_gallery).getVisibility(),
				a.findViewById(R.id.fragment_container).getVisibility()));
	}

	@Test
	public void fortnightListWithBannerRowAndPlaceChange() throws Exception {
		TwelveHourForecastActivity a = weather();
		page(a.findViewById(R.id.weather_gallery), "Amsterdam").findViewById(R.id.topbar_button).performClick();
		// Lets 400 ms pass on the main looper before the fortnight request is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the turn
		Intent intent = forResult(a, 1);
		// recreate() rebuilds the fortnight screen as a turn of the device would.
		FortnightForecastActivity f = Robolectric.buildActivity(FortnightForecastActivity.class, intent).setup().recreate().get(); // and turned
		ListView list = f.findViewById(android.R.id.list);
		assertEquals(15, list.getAdapter().getCount());
		// 15 rows with a banner at row 3, so row 4 holds day 3.
		assertEquals(days("4058223").get(3).getDate(), ((DayModel) list.getAdapter().getItem(4)).getDate());

		f.findViewById(R.id.city_container).performClick();
		Intent pick = forResult(f, 23);
		choose(pick, "Rotterdam");
		// Hands the favourites result to the fortnight screen, as the system does on return.
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertTrue(text(f, R.id.city).startsWith("Rotterdam"));
		// The list is read again after the place change before the new day 3 is checked.
		list = f.findViewById(android.R.id.list);
		assertEquals(15, list.getAdapter().getCount());
		assertEquals(days("4058101").get(3).getDate(), ((DayModel) list.getAdapter().getItem(4)).getDate());

		f.findViewById(R.id.button_flip_48).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the turn
		assertTrue(f.isFinishing());
		// The fortnight screen finishes after its 48-hour tap; its OK result then reaches the
		// twelve-hour screen, which must stay open and switch to the 48-hour view in landscape.
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
		twelve.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertTrue(AppDriver.waitUntil(20000, () -> a.findViewById(R.id.listview) != null));
		assertTrue(!a.isFinishing());
	}

	@Test
	public void fullReportShowsTheTextAndSharesIt() throws Exception {
		TwelveHourForecastActivity a = weather();
		View page = page(a.findViewById(R.id.weather_gallery), "Amsterdam");
		String summary = text(page, R.id.summary);
		page.findViewById(R.id.more).performClick();
		Parcel parcel = Parcel.obtain(); // between screens the system carries the intent as a parcel
		// The intent is written to a parcel and read back, so the LocationModel extra must survive
		// parcelling; the class loader lets the extras be unparcelled.
		next().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent sent = Intent.CREATOR.createFromParcel(parcel);
		sent.setExtrasClassLoader(LocationModel.class.getClassLoader());
		FullReportActivity report = Robolectric.buildActivity(FullReportActivity.class, sent).setup().get();
		assertTrue(shadowOf((WebView) report.findViewById(R.id.full_report)).getLastLoadDataWithBaseURL().data.contains("Amsterdam: "));
		report.findViewById(R.id.topbar_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_facebook).performClick();
		AppDriver.answer(report);
		AppDriver.settle(200);
		assertEquals(app().getString(R.string.facebook_post_successful), ShadowToast.getTextOfLatestToast());
		// The Facebook log entry must carry the page's summary as its description.
		assertTrue(ShadowLog.getLogsForTag("Facebook").get(0).msg.contains("description=" + summary));

		// Stored keys that the Twitter server does not accept: the tweet must fail with a toast
		// and reach no one.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("TwitterAccessKey", "old").putString("TwitterSecretKey", "old").commit();
		report.findViewById(R.id.topbar_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_twitter).performClick();
		TwitterDialog dialog = (TwitterDialog) ShadowDialog.getLatestDialog();
		assertEquals("Weerbericht in Nederland, http://127.0.0.1:8089/weathertext/json/135/0", dialog.getMessage());
		dialog.findViewById(R.id.twitterDialogTweet).performClick(); // a token Twitter no longer knows
		assertTrue(AppDriver.waitUntil(20000, () -> "Tweet versturen is mislukt.".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(TwitterServer.tweets.isEmpty());
	}

	/** Plays the browser: opens the authorize page the app started and follows its redirect back to the app. */
	static Uri browse(Activity a) throws Exception {
		Intent[] i = new Intent[1];
		AppDriver.waitUntil(20000, () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		HttpURLConnection page = (HttpURLConnection) new URL(i[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header holds the app's callback address.
		page.setInstanceFollowRedirects(false);
		return Uri.parse(page.getHeaderField("Location"));
	}

	@Test
	public void shareToTwitterSignsInAndTweets() throws Exception {
		TwelveHourForecastActivity a = weather();
		View page = page(a.findViewById(R.id.weather_gallery), "Amsterdam");
		page.findViewById(R.id.more).performClick();
		Robolectric.buildActivity(FullReportActivity.class, next()).setup(); // read the full report first
		// The tweet text is built from the share description for today's symbol, lower-cased.
		String description = WeerOnlineDataStorage.getInstance(app()).getShareWeatherDescription(days("4058223").get(0).getWeatherSymbolID());
		String tweet = "Het is vandaag " + description.toLowerCase() + " in Amsterdam, http://www.weeronline.nl/Europa%2FNederland%2FAmsterdam%2F4058223";
		for (int n = 1; n <= 2; n++) {
			page.findViewById(R.id.sharing).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_twitter).performClick();
			if (n == 1) { // signs in once; the second share uses the stored access token
				Uri back = browse(a);
				assertTrue(back.toString().startsWith("weeronline://ixtafen?"));
				// Delivers the callback to the running twelve-hour screen, completing sign-in.
				twelve.newIntent(new Intent(Intent.ACTION_VIEW, back));
			}
			TwitterDialog dialog = (TwitterDialog) ShadowDialog.getLatestDialog();
			assertEquals(tweet, dialog.getMessage());
			dialog.findViewById(R.id.twitterDialogTweet).performClick();
			// Copied into a local because the lambda needs an effectively final value.
			int count = n;
			assertTrue(AppDriver.waitUntil(20000, () -> TwitterServer.tweets.size() == count));
			// Element 1 of each stored tweet is its text.
			assertEquals(tweet, TwitterServer.tweets.get(n - 1)[1]);
			assertTrue(AppDriver.waitUntil(5000, () -> ShadowToast.shownToastCount() == count));
		}
		assertEquals("Tweet verstuurd.", ShadowToast.getTextOfLatestToast());

		// Clearing the preferences drops the stored access token, so this share has to sign in
		// again.
		PreferenceManager.getDefaultSharedPreferences(a).edit().clear().commit();
		ApiServer.stop();
		// After ApiServer.stop, a socket on the same loopback port accepts each connection and
		// closes it. When the try block closes the socket, accept throws and the thread returns.
		try (ServerSocket down = new ServerSocket(AppDriver.PORT, 5, InetAddress.getLoopbackAddress())) { // Twitter drops every connection
			new Thread(() -> { for (;;) try { down.accept().close(); } catch (Exception e) { return; } }).start();
			page.findViewById(R.id.sharing).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_twitter).performClick();
			// Success for tweets 1 and 2 gives two toasts, so a third is the failure.
			assertTrue(AppDriver.waitUntil(20000, () -> ShadowToast.shownToastCount() > 2));
		}
		assertEquals("Tweet versturen is mislukt.", ShadowToast.getTextOfLatestToast());
	}

	static DayModel day(String date, String symbol, String min, String max, String rain) {
		// Only the date, midday symbol, min, max and rain vary; the temperature equals the
		// maximum.
		DayModel d = new DayModel();
		d.setDate(date);
		d.setWeatherSymbolID(symbol);
		d.setWeatherSymbolMorningID("mist");
		d.setWeatherSymbolAfternoonID(symbol);
		d.setWeatherSymbolEveningID("regen");
		d.setWindSymbolID("wind_zw");
		d.setWeatherDigitID("algemeen_7");
		d.setTemperature(max);
		d.setMinTemperature(min);
		d.setMaxTemperature(max);
		d.setPrecipitationChance(rain);
		return d;
	}

	@Test
	public void dayShowsItsSymbolsRoundedTemperaturesWindRainAndScore() throws Exception {
		AppDriver.boot();
		TwelveHourForecastView view = new TwelveHourForecastView(Robolectric.buildActivity(AbstractWeatherActivity.class).setup().get());
		// The shown values are rounded half up: -2.5 shows as -2°, 12.5 as 13°, 3.4 as 3° and 9.6
		// as 10°.
		view.updateData(new ArrayList<>(List.of(day("", "zon", "-2.5", "12.5", "40"), day("", "buien", "3.4", "9.6", "0"))), false, true);
		assertEquals(List.of("mist", "zon", "regen", "wind_zw", "algemeen_7", "-2°", "13°", "40%", "buien", "3°", "10°", "0%"),
				List.of(view.findViewById(R.id.today_morning).getTag(), view.findViewById(R.id.today_midday).getTag(),
						view.findViewById(R.id.today_evening).getTag(), view.findViewById(R.id.today_wind).getTag(),
						view.findViewById(R.id.today_weather_score).getTag(), text(view, R.id.today_min), text(view, R.id.today_max),
						text(view, R.id.today_precipitation), view.findViewById(R.id.tomorrow_midday).getTag(),
						text(view, R.id.tomorrow_min), text(view, R.id.tomorrow_max), text(view, R.id.tomorrow_precipitation)));
		// On the first day pair the left arrow is hidden and the right one shown.
		assertEquals(List.of(View.INVISIBLE, View.VISIBLE), List.of(view.findViewById(R.id.left_arrow).getVisibility(),
				view.findViewById(R.id.right_arrow).getVisibility()));
		view.updateData(new ArrayList<>(List.of(day("", "sneeuw", "-9", "-5", "90"))), true, true); // one day: values stay
		assertEquals("13°", text(view, R.id.today_max));
		assertEquals(View.INVISIBLE, view.findViewById(R.id.right_arrow).getVisibility());
		LocationModel place = new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa");
		// First without a summary, then with one; once it has a summary the "more" link shows.
		view.setWeatherText(place); // no summary yet
		place.setSummary("Vandaag zon.");
		view.setWeatherText(place);
		assertEquals(View.VISIBLE, view.findViewById(R.id.more).getVisibility());
	}

	@Test
	public void fortyEightHourColumnsDayHeadersAndTimeMarkerFromThreeHourData() throws Exception {
		AppDriver.boot();
		SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Today's midnight minus 6 hours gives 18:00 yesterday; 16 three-hour steps then run from
		// 0 to 45 hours, ending at 15:00 tomorrow.
		long start = at.parse(at.format(new Date()).substring(0, 10) + " 00:00:00").getTime() - 6 * 3600000L; // 18:00 yesterday
		ArrayList<DayModel> hours = new ArrayList<>();
		for (int h = 0; h < 48; h += 3) {
			// The hour offset is stored as the temperature, so the values run 0, 3 and so on up to
			// 45.
			hours.add(day(at.format(new Date(start + h * 3600000L)), "zon", "", "" + h, ""));
		}
		AbstractActivity.saveArrayList(app(), hours, "weatherdetails48h_4058223");
		ArrayList<DayModel> days = new ArrayList<>(List.of(day("", "zon", "4", "10", ""), day("", "zon", "5", "16", ""), day("", "zon", "6", "12", "")));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
				FortyeightHourForecastFragment.newInstance(new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa"), days)).commit();
		AppDriver.settle(300);
		ViewGroup columns = host.findViewById(R.id.listview);
		// Column 0 is start (18:00), and column 15 is start plus 45 hours (15:00).
		assertEquals(List.of(16, "18:00", "15:00"), List.of(columns.getChildCount(), text(columns.getChildAt(0), R.id.time), text(columns.getChildAt(15), R.id.time)));
		WeatherIconView icon = columns.getChildAt(0).findViewById(R.id.weather_icon);
		assertTrue("the symbols get the column's height", icon.getHeight() > 0 && icon.getMeasuredHeight() == icon.getHeight());
		// Drawing with a range whose two ends are equal must complete.
		icon.updateView(hours.get(0), new int[] {5, 5}); // the same temperature every day
		icon.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
		SimpleDateFormat day = new SimpleDateFormat("EE dd-MM", host.getResources().getConfiguration().locale);
		// The day headers fall at start, at start plus 6 hours (today) and at start plus 30 hours
		// (tomorrow). The degree labels span the days' lowest minimum, 4, and highest maximum, 16,
		// in steps of 4.
		assertEquals(List.of(day.format(new Date(start)), day.format(new Date(start + 6 * 3600000L)), day.format(new Date(start + 30 * 3600000L)), "16", "12", "8", "4"),
				List.of(text(host, R.id.date_1), text(host, R.id.date_2), text(host, R.id.date_3),
						text(host, R.id.degrees_1), text(host, R.id.degrees_2), text(host, R.id.degrees_3), text(host, R.id.degrees_4)));
		View marker = host.findViewById(R.id.weather_time_indicator);
		// The marker's expected position is the share of the 48 hours already past; at 06:00
		// today, 12 hours have passed, so it sits at a quarter of the width.
		double now = columns.getWidth() * (System.currentTimeMillis() - start) / (48 * 3600000.0); // the marker is centred there
		assertTrue(columns.getWidth() > 0 && Math.abs(marker.getPaddingLeft() - now) < 5);
		// A day with no minimum must still give a built fragment that shows the city.
		days.get(0).setMinTemperature(""); // today's minimum not given
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				FortyeightHourForecastFragment.newInstance(new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa"), days)).commit();
		AppDriver.settle(300);
		assertEquals("Amsterdam", text(host, R.id.city));
	}

	static List<String> temperatures(Object hours) {
		List<String> out = new ArrayList<>();
		for (Object hour : (List<?>) hours) {
			out.add(((DayModel) hour).getTemperature());
		}
		return out;
	}

	@Test
	public void fortyEightHoursOfTwoPlacesAtOnceEachKeptUnderItsPlaceAlsoWhenOneIsLeft() throws Exception {
		AppDriver.boot();
		ArrayList<DayModel> days = new ArrayList<>(List.of(day("", "zon", "4", "10", ""), day("", "zon", "5", "16", ""), day("", "zon", "6", "12", "")));
		// Both fragments share one container, and Amsterdam's is removed while its load is still
		// running.
		FragmentActivity host = Robolectric.buildActivity(AbstractWeatherActivity.class).setup().get(); // its files in this test's folder
		Fragment amsterdam = FortyeightHourForecastFragment.newInstance(new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa"), days);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, amsterdam).add(android.R.id.content,
				FortyeightHourForecastFragment.newInstance(new LocationModel("4058101", "Rotterdam", "135", "Nederland", "Europa"), days)).commit();
		host.getSupportFragmentManager().executePendingTransactions(); // both load
		host.getSupportFragmentManager().beginTransaction().remove(amsterdam).commit(); // and Amsterdam's is left before its hours come
		host.getSupportFragmentManager().executePendingTransactions();
		assertTrue(AppDriver.waitUntil(20000, () -> AbstractActivity.loadArrayList(app(), "weatherdetails48h_4058223") != null
				&& AbstractActivity.loadArrayList(app(), "weatherdetails48h_4058101") != null));
		AppDriver.settle(300);
		for (String city : new String[] {"4058223", "4058101"}) {
			// Each city's stored hours must match the API, including Amsterdam's, which finished
			// after its fragment was removed.
			assertEquals(temperatures(APIHelper.getWeatherDetails(app(), "json", city, "3H", "0", "47")),
					temperatures(AbstractActivity.loadArrayList(app(), "weatherdetails48h_" + city)));
		}
		assertEquals(16, ((ViewGroup) host.findViewById(R.id.listview)).getChildCount()); // Rotterdam's
	}

	@Test
	public void twelveHourScreenWithoutFavouritesShowsNoPages() throws Exception {
		AppDriver.boot();
		AbstractActivity.sCities = new ArrayList<>();
		// With no favourites the pager still gets an adapter, with no pages.
		FixedViewPager pager = Robolectric.buildActivity(TwelveHourForecastActivity.class).setup().get().findViewById(R.id.weather_gallery);
		assertTrue(AppDriver.waitUntil(20000, () -> pager.getAdapter() != null));
		assertEquals(0, pager.getAdapter().getCount());
	}

	@Test
	public void leavingTheTwelveHourScreenWhileAPhotoStatusLoadsEndsItsOrientationListener() throws Exception {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer makes the app register an orientation listener, which must be gone
		// once the destroyed screen's photo status load has ended.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)); // a device that tells its orientation
		View page = page(weather().findViewById(R.id.weather_gallery), "Amsterdam");
		assertTrue(AppDriver.waitUntil(20000, () -> text(page, R.id.gallery_size).equals("2")));
		assertEquals(1, shadowOf(sensors).getListeners().size());
		page.findViewById(R.id.first_gallery_image).performClick(); // a thumbnail, then away before its status comes
		twelve.pause().stop().destroy();
		AppDriver.settle(1000);
		assertEquals(0, shadowOf(sensors).getListeners().size());
	}
}
