package com.ixtafen.weeronline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** Runs the app as a device would under Robolectric, against the replacement server on this machine. */
public final class AppDriver {
    public static final int PORT = 8089;

    private AppDriver() {
    }

    /** A fresh device: the server at the data file's state, external storage mounted, no app singletons left. */
    public static void boot() throws Exception {
        // Tasks an earlier test left running would otherwise build the singletons reset below with its context.
        // A serial queue hands on its next task a moment after the last one ends, so the pool must stay idle a while.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 30000, idle = 0; idle < 10 && System.currentTimeMillis() < end;) {
            idle = tasks.getActiveCount() > 0 ? 0 : idle + 1;
            Thread.sleep(20);
        }
        // and what they handed the main thread meanwhile (results for that test's screens) must not run in this one
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        ApiServer.stop();
        for (long end = System.currentTimeMillis() + 900000;;) {
            try {
                ApiServer.start(PORT);
                break;
            } catch (java.net.BindException e) { // another test run holds the port: wait for it
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        // A task of the earlier test that asked for the external storage after that test ended fixed it in that
        // test's folder, with that test's database: this device gets a storage of its own again.
        if (!Environment.getExternalStorageDirectory().toPath().equals(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache"))) {
            ShadowEnvironment.reset();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String[] f : new String[][] {{"com.ixtafen.weeronline.WeerOnlineDataStorage", "instance"},
                {"com.ixtafen.weeronline.WeerOnlineDataStorage", "sFilePath"},
                {"com.ixtafen.weeronline.cache.CacheManager", "instance"},
                {"com.ixtafen.weeronline.AppStatus", "sInstance"},
                {"com.ixtafen.androidlib.network.ImageLoader", "sInstance"},
                {"com.ixtafen.androidlib.utils.ApplicationInitializer", "instance"},
                {"com.ixtafen.weeronline.AbstractActivity", "sCities"},
                {"com.ixtafen.weeronline.AbstractActivity", "sShortCityList"},
                {"com.ixtafen.weeronline.AbstractActivity", "sGpsLocation"},
                {"com.ixtafen.weeronline.LocationHandler", "sLocation"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == String.class ? "" : null);
        }
        // this device's settings (work left over from an earlier test may still read them)
        AbstractActivity.sPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.preferences_name), 0);
    }

    /** Runs the main looper, letting worker threads go on, until the condition holds or the time is up. */
    public static boolean waitUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void settle(long millis) {
        waitUntil(millis, () -> false);
    }

    /** Waits for the next activity the app starts and brings it up with the intent the app gave. */
    public static Activity follow(long millis) {
        Intent[] next = new Intent[1];
        waitUntil(millis, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0] == null ? null : start(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Brings up the screen the caller started for a result (e.g. a sign-in) and hands its answer back, as the system would. */
    public static void answer(Activity caller) {
        Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).getNextStartedActivity(); // the same start, off the list of started screens
        Activity screen = start(asked);
        shadowOf(caller).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Starts the app at its launcher, as a device would, and returns the first screen after the splash. */
    public static Activity launch() throws Exception {
        boot();
        Robolectric.buildActivity(SplashWeerOnline.class).setup();
        return follow(40000);
    }

    /** The screen as a person sees it: the activity, the texts it shows and the dialog on top. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append(" | dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
