package com.ixtafen.weeronline.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMRegistrationService;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppDriver;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SplashWeerOnline;
import com.ixtafen.weeronline.UploadService;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.photofeature.UploadImageModel;
import com.ixtafen.weeronline.utils.PaidBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import apiserver.ApiServer;

/** The "more" jobs from the app's start: push alarms, received pushes, photo settings, premium. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /**
     * Preferred place for every test that goes through openMore. The premium tests also pass it to
     * BannersUtil.getBanner.
     */
    static final LocationModel HOME = new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa");
    /**
     * Text of the last alarm row, the one that adds an alarm. rows() ends each row with ';', so a
     * list with no alarms yields exactly this string.
     */
    static final String ADD_ROW = "Kies een plaats en een soort;";

    /** Starts the app with Amsterdam as preferred place and opens a row of the "more" hub from the menu. */
    static Activity openMore(int row) throws Exception {
        AppDriver.boot();
        // The place is marked preferred and stored before launch, so the forecast screen that
        // launch opens already has a place.
        HOME.setPreferred(true);
        WeerOnlineDataStorage.getInstance(app()).insertLocation(HOME);
        Activity forecast = AppDriver.launch();
        shadowOf(forecast).clickMenuItem(R.id.more);
        // follow waits up to 5000 ms for the hub screen. click then opens the requested row and
        // follows it too.
        return click(AppDriver.follow(5000), R.id.more_list, row, true);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks a row of a list; returns the screen it opens, if asked. */
    static Activity click(Activity activity, int list, int row, boolean follow) {
        ListView view = (ListView) activity.findViewById(list);
        // A fresh row view is built for the click. The position and the id are both the row index.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        // The queued start-for-result is consumed here. When follow is false it is left in the
        // queue, which edit relies on to hand a result back by hand.
        return follow ? AppDriver.start(parcelled(shadowOf(activity).getNextStartedActivityForResult().intent)) : null;
    }

    /** The intent as the other screen gets it on a device: a copy through a parcel. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // The intent is written out and the position rewound to 0 before reading it back; without
        // the rewind, createFromParcel would read from the end of the data.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader, PushModel parcelables in the copied extras could not be
        // unmarshalled.
        copy.setExtrasClassLoader(PushModel.class.getClassLoader());
        return copy;
    }

    /** Opens an alarm row, picks a city (row of the preset list) and/or a type (choice), saves; gives the title shown first. */
    static String edit(Activity push, int row, int city, int type) {
        // The title is read from the detail screen before anything changes. It is "Nieuw alarm"
        // for the add row and the alarm's city for an existing row.
        Activity detail = click(push, R.id.push_list, row, true);
        String title = ((TextView) detail.findViewById(R.id.topbar_title)).getText().toString();
        // A negative city or type leaves that setting as it is. For example, edit(push, 0, -1, 5)
        // changes only the type.
        if (city >= 0) {
            Activity places = click(detail, R.id.push_detail_list, 0, true);
            // Clicking a city sets the places screen's result without starting anything, so follow
            // is false.
            click(places, R.id.location_list, city, false);
            // Consumes the detail screen's pending start for the places list and delivers the
            // places screen's result code and intent to it.
            shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                    shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        }
        if (type >= 0) {
            click(detail, R.id.push_detail_list, 1, false);
            // The type is picked in the latest dialog's choice list. In pushAlarmsAddChangeDelete,
            // choice 0 shows as "Weeralarm" and choice 5 as "Zonkracht".
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(choices.getAdapter().getView(type, null, choices), type, type);
        }
        // Back finishes the detail screen with its result, which is then parcelled and handed to
        // the alarm list.
        detail.onBackPressed();
        shadowOf(push).receiveResult(new Intent(push, PushDetailActivity.class), shadowOf(detail).getResultCode(),
                parcelled(shadowOf(detail).getResultIntent()));
        return title;
    }

    /** Long press on an alarm row and "delete" in its menu. */
    static void delete(Activity push, int row) {
        ListView list = (ListView) push.findViewById(R.id.push_list);
        // The long-click listener is called directly with a freshly built row view, in place of a
        // touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Guards that the first menu item really is the delete entry before clicking it.
        assertEquals("Verwijderen", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
    }

    /** The alarm rows as shown: "city, type" per row. */
    static String rows(Activity push) {
        ListView list = (ListView) push.findViewById(R.id.push_list);
        StringBuilder out = new StringBuilder();
        // getCount includes the add row, so ADD_ROW is always the last entry.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(((TextView) row.findViewById(R.id.push_settings)).getText()).append(';');
        }
        return out.toString();
    }

    /** Answers the app's pending C2DM request through the registration stand-in. */
    static void c2dm() {
        Intent request;
        // Discards started services until one whose action begins with the C2DM prefix.
        // String.valueOf turns a null action into "null" so that startsWith can run.
        while (!String.valueOf((request = shadowOf(app()).getNextStartedService()).getAction()).startsWith("com.google.android.c2dm")) {
        }
        // Runs the registration service on that request so it answers the app's registration.
        Robolectric.buildService(C2DMRegistrationService.class, request).create().startCommand(0, 1);
    }

    /** The alarms the push server holds for a token (this device's C2DM token by default). */
    static String server(String... token) {
        try {
            // With no token given, the key the app saved under "SH_PUSHY" is used, or "none" when
            // nothing is saved yet.
            String key = token.length > 0 ? token[0] : app().getSharedPreferences("SH_PUSHY", 0).getString("c2dmregistrationKey", "none");
            // The "\\A" delimiter makes Scanner return the whole response body as one token.
            return new Scanner(new URL("http://127.0.0.1:8089/push-status/" + key).openStream()).useDelimiter("\\A").next();
        } catch (Exception e) {
            // The error text is returned instead of thrown, so a waitUntil condition just stays
            // false until the server answers.
            return e.toString();
        }
    }

    /** In place of the server on the port: a push server that drops every call (taken at once, before another test run can). */
    static ServerSocket refusingServer() throws Exception {
        // The API server is stopped first to free AppDriver.PORT for the socket below.
        ApiServer.stop();
        ServerSocket socket = new ServerSocket(AppDriver.PORT, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    // Every accepted connection is closed at once, so each push call fails. The
                    // loop ends when the caller closes the socket and accept throws.
                    socket.accept().close();
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        return socket;
    }

    @Test
    public void pushAlarmsAddChangeDelete() throws Exception {
        Activity push = openMore(0);
        // Row 0 is the add row. Preset city 1 with choice 0 is expected to register Eindhoven's
        // weather alarm.
        assertEquals("Nieuw alarm", edit(push, 0, 1, 0));
        // The registration goes through C2DM, so the pending request is answered after the save.
        c2dm();
        assertTrue(AppDriver.waitUntil(10000, () -> server().contains("[{\"app_section\":\"4058591/weather_alarm\"")));
        assertEquals("Eindhoven, Nederland, Weeralarm;" + ADD_ROW, rows(push));

        assertEquals("Eindhoven, Nederland", edit(push, 0, -1, 5));
        assertTrue(AppDriver.waitUntil(10000, () -> server().contains("[{\"app_section\":\"4058591/sunpower\",\"status\":\"active\",\"id\":1}]")));
        assertEquals("Eindhoven, Nederland, Zonkracht;" + ADD_ROW, rows(push));

        delete(push, 0);
        assertTrue(AppDriver.waitUntil(10000, () -> server().contains("\"content\":[]")));
        // Gives the list time to redraw after the server has already emptied.
        AppDriver.settle(300);
        assertEquals(ADD_ROW, rows(push));
        assertTrue(PushModelHelper.getRegisteredNotifications(push).isEmpty());
    }

    @Test
    public void pushFailurePutsListBack() throws Exception {
        // Registered before the hub opens, so the list starts with this alarm above the add row.
        PushModel kept = new PushModel().setCityId("4058223").setCityName("Amsterdam, Nederland").setType("sunpower");
        kept.setTypeName("Zonkracht");
        AppDriver.boot();
        PushModelHelper.registerNotification(app(), kept);
        Activity push = openMore(0);
        String before = "Amsterdam, Nederland, Zonkracht;" + ADD_ROW;
        assertEquals(before, rows(push));
        ServerSocket down = refusingServer();

        // Row 1 is now the add row, because the kept alarm takes row 0.
        edit(push, 1, 1, 0); // the first registration goes through C2DM, then fails at the push server
        c2dm();
        // After the failure the list is back to its state before the edit.
        assertTrue(AppDriver.waitUntil(10000, () -> before.equals(rows(push))));
        assertEquals("Het alarm kon niet worden aangemeld.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        delete(push, 0);
        // Deleting also fails against the refusing socket: a toast appears and the kept alarm
        // returns.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null && before.equals(rows(push))));
        assertEquals(List.of(kept), PushModelHelper.getRegisteredNotifications(push));
        // Frees the port for later tests.
        down.close();
    }

    @Test
    public void receivedPushAndFirstRunClear() throws Exception {
        String udid = "356938035643809";
        // The permission is granted before setDeviceId, so the app can read this id as its device
        // identifier.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId(udid);
        AppDriver.boot();
        // Registers an alarm for this device id directly on the push server, before the app
        // starts.
        new URL("http://127.0.0.1:8089/push-register/" + udid + "/4058223/weather_alarm").openStream().close();
        AppDriver.launch(); // a first run: the splash unregisters, and the answer clears this device's alarms
        c2dm();
        assertTrue(AppDriver.waitUntil(10000, () -> server(udid).contains("\"content\":[]")));

        String pkg = app().getPackageName();
        // Package and category set to the app's package, the form in which a C2DM message reaches
        // the app's receiver.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
                .putExtra("message", "Onweer verwacht in Amsterdam"));
        AppDriver.settle(200);
        List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Onweer verwacht in Amsterdam", shown.get(0).tickerText.toString());
        // Clears older starts so follow returns the screen the notification's intent opens.
        shadowOf(app()).clearNextStartedActivities();
        shown.get(0).contentIntent.send();
        assertEquals(SplashWeerOnline.class, AppDriver.follow(2000).getClass());
    }

    @Test
    public void photoSettingsKeptAndReadByUpload() throws Exception {
        Activity photo = openMore(1);
        // Defaults on a fresh start: first toggle on, second off.
        assertTrue(((ToggleButton) photo.findViewById(R.id.toggleButton1)).isChecked());
        assertFalse(((ToggleButton) photo.findViewById(R.id.toggleButton2)).isChecked());
        // Clicking the first label flips the first toggle, as the reopened screen below shows.
        photo.findViewById(R.id.textView1).performClick();
        photo.findViewById(R.id.toggleButton2).performClick();

        // A new PhotoActivity shows the states saved by the clicks above.
        Activity again = AppDriver.start(new Intent(app(), PhotoActivity.class));
        assertFalse(((ToggleButton) again.findViewById(R.id.toggleButton1)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.toggleButton2)).isChecked());

        // The upload job on a mobile network: it tries to send, and once Wi-Fi-only is on again it waits for Wi-Fi.
        List<Integer> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each result code the upload service broadcasts is collected in order.
                results.add(intent.getIntExtra(UploadService.RESULT, 0));
            }
        }, new IntentFilter(UploadService.UPLOAD_SERVICE_NOTIFICATION));
        // Stores an empty upload model so the service's queue has one entry to try.
        AbstractActivity.saveModel(app(), new UploadImageModel());
        ServiceController<UploadService> upload = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        assertTrue(AppDriver.waitUntil(10000, () -> results.contains(UploadService.SERVER_PROBLEM)));
        again.findViewById(R.id.textView1).performClick();
        // Wakes the upload thread so it reads the setting again.
        UploadService.notifyUploadThread();
        assertTrue(AppDriver.waitUntil(10000, () -> results.contains(UploadService.WIFI_NOT_AVAILABLE)));
        upload.destroy();
    }

    @Test
    public void premiumUnpaidKeepsAds() throws Exception {
        Activity premium = openMore(2);
        // With unpaid billing the Dutch offer page loads and no subscription text is shown.
        assertEquals("file:///android_asset/nl/freemium.html", shadowOf((WebView) premium.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("", ((TextView) premium.findViewById(R.id.subscriptionText)).getText().toString());
        View subscribe = premium.findViewById(R.id.subscribeNow);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.performClick(); // the billing stand-in answers unpaid: the screen closes
        assertTrue(premium.isFinishing());
        // Unpaid, so a banner is still given for the "more" screen.
        assertNotNull(BannersUtil.getBanner(premium, null, "more", HOME, null, null));
    }

    @Test
    public void paidBillingHidesOfferAndAds() throws Exception {
        // The paid state is set before the screen opens and cleared in finally, so later tests see
        // unpaid billing.
        PaidBilling.pay("premium_subscription", 1781524800000L); // 15 June 2026
        try {
            Activity premium = openMore(2);
            assertEquals(View.GONE, premium.findViewById(R.id.subscribeNow).getVisibility());
            String expiry = ((TextView) premium.findViewById(R.id.subscriptionText)).getText().toString();
            assertTrue(expiry, expiry.startsWith("Uw abonnement loopt tot ") && expiry.contains(" 2027 "));
            // Paid, so getBanner gives no banner.
            assertNull(BannersUtil.getBanner(premium, null, "more", HOME, null, null));
        } finally {
            PaidBilling.clear();
        }
    }
}
