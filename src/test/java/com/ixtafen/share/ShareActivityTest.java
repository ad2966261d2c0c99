package com.ixtafen.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RatingBar;

import com.ixtafen.share.hyves.HyvesDialog;
import com.ixtafen.share.hyves.HyvesException;
import com.ixtafen.share.hyves.HyvesManager;
import com.ixtafen.share.hyves.HyvesPostListener;
import com.ixtafen.share.hyves.HyvesTipDialog;
import com.ixtafen.share.twitter.TwitterDialog;
import com.ixtafen.share.twitter.TwitterManager;
import com.ixtafen.weeronline.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import apiserver.ApiServer;
import apiserver.HyvesStandIn;
import apiserver.TwitterServer;

/** ShareActivity as a caller's subclass uses it: sign-in and posts on Facebook, Twitter and Hyves. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest implements PostListener, HyvesPostListener, TwitterManager.LoginTwitterListener {

    /** The caller: a screen of its own that shares. */
    public static class Sharer extends ShareActivity {
    }

    final List<String> heard = new ArrayList<>();

    public void onPostError(String message) { heard.add("error"); }
    public void onPostSuccesfully() { heard.add("posted"); }
    public void onPostSuccessfully() { heard.add("posted"); }
    public void onPostError(HyvesException e) { heard.add("error " + e.getErrorCode()); }
    public void onLoginTwitter() { heard.add("signed in"); }
    public void onLoginError() { heard.add("sign-in error"); }

    @Test
    public void facebookSignsInPostsAndSignsOut() throws Exception {
        AppDriver.boot();
        Sharer sharer = Robolectric.buildActivity(Sharer.class).setup().get();
        sharer.setFacebookAppId("42");
        assertFalse(sharer.isFacebookSessionValid());
        sharer.loginFacebook();
        AppDriver.answer(sharer);
        assertTrue(sharer.isFacebookSessionValid());
        sharer.setFacebookPostListener(this);
        sharer.postInFacebook("Weer", "http://127.0.0.1:8089", "De Bilt", null, "Zonnig");
        assertTrue(AppDriver.waitUntil(2000, () -> heard.contains("posted")));
        sharer.logoutFacebook();
        assertTrue(AppDriver.waitUntil(2000, () -> !sharer.isFacebookSessionValid()));
    }

    @Test
    public void twitterSignsInThenPostsTheWaitingText() throws Exception {
        AppDriver.boot();
        ActivityController<Sharer> controller = Robolectric.buildActivity(Sharer.class).setup();
        Sharer sharer = controller.get();
        sharer.logoutTwitter();
        sharer.setTwitterKeysAndCallback("tk", "ts", "weeronline-share://twitter");
        sharer.setTwitterPostListener(this);
        sharer.postInTwitter("Zon in De Bilt");
        signIn(controller);
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof TwitterDialog));
        assertTrue(sharer.isTwitterSessionValid());
        ShadowDialog.getLatestDialog().findViewById(R.id.twitterDialogTweet).performClick();
        assertTrue(AppDriver.waitUntil(10000, () -> heard.contains("posted")));
        assertEquals("Zon in De Bilt", TwitterServer.tweets.get(TwitterServer.tweets.size() - 1)[1]);
        // Signed in again, the screen is closed before the fetched tokens come back: they are kept.
        sharer.logoutTwitter();
        sharer.postInTwitter("Regen");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        signIn(controller);
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run); // the exchange, its answer left for the UI thread
        controller.pause().stop().destroy();
        AppDriver.settle(100);
        assertTrue(sharer.isTwitterSessionValid());
    }

    @Test
    public void twitterReportsEachFailedSignInOnceAndPostsAWaitingPictureOnce() throws Exception {
        AppDriver.boot();
        ActivityController<Sharer> controller = Robolectric.buildActivity(Sharer.class).setup();
        Sharer sharer = controller.get();
        sharer.logoutTwitter();
        sharer.setTwitterKeysAndCallback("tk", "ts", "weeronline-share://twitter");
        sharer.setTwitterPostListener(this);
        sharer.setTwitterLoginListener(this);
        assertNull(sharer.getTwitterUser());
        assertTrue(heard.isEmpty()); // signed out, asking for the user signs no one in
        ApiServer.stop(); // Twitter is out of reach
        sharer.postPictureInTwitter("Zon in De Bilt", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertTrue(AppDriver.waitUntil(10000, () -> !heard.isEmpty()));
        AppDriver.settle(300);
        assertEquals(List.of("error"), heard);
        AppDriver.boot();
        sharer.loginTwitter();
        assertTrue(AppDriver.waitUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weeronline-share://twitter?denied=rt1"))); // the member says no
        assertTrue(AppDriver.waitUntil(10000, () -> heard.size() == 2));
        assertFalse(sharer.isTwitterSessionValid());
        for (int n = 1; n <= 2; n++) { // signs in: the waiting picture is posted, and not again at the next sign-in
            int count = n;
            sharer.logoutTwitter();
            sharer.loginTwitter();
            signIn(controller);
            assertTrue(AppDriver.waitUntil(10000, () -> Collections.frequency(heard, "signed in") == count));
        }
        assertTrue(AppDriver.waitUntil(10000, () -> heard.contains("posted")));
        AppDriver.settle(300);
        assertEquals(1, TwitterServer.tweets.size());
        assertEquals("Zon in De Bilt", TwitterServer.tweets.get(0)[1]);
    }

    @Test
    public void hyvesSignsInPostsAndTipsAndReportsARefusal() throws Exception {
        AppDriver.boot();
        ActivityController<Sharer> controller = Robolectric.buildActivity(Sharer.class).setup();
        Sharer sharer = controller.get();
        sharer.setHyvesKeys("hk", "hs", "weeronline-hyves://share");
        sharer.setHyvesPostListener(this);
        sharer.postWhoWhatWhereInHyves("Zonnig in De Bilt");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // Hyves is asked off the UI thread
        signIn(controller);
        assertTrue(AppDriver.waitUntil(2000, () -> ShadowDialog.getLatestDialog() instanceof HyvesDialog));
        assertFalse(HyvesManager.isAuthenticationNeeded(sharer));
        HyvesDialog post = (HyvesDialog) ShadowDialog.getLatestDialog();
        assertEquals("Zonnig in De Bilt", post.getMessage());
        post.findViewById(R.id.twitterDialogTweet).performClick();
        assertTrue(AppDriver.waitUntil(10000, () -> heard.contains("posted")));
        assertEquals(List.of("wwws.create", "Zonnig in De Bilt", ""), HyvesStandIn.posts.get(0));

        sharer.postTipInHyves("Strand", "Lekker weer aan zee", HyvesManager.kCategoryReizen, 4);
        assertTrue(AppDriver.waitUntil(2000, () -> ShadowDialog.getLatestDialog() instanceof HyvesTipDialog));
        HyvesTipDialog tip = (HyvesTipDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) tip.findViewById(R.id.ratingBar)).setRating(5);
        tip.findViewById(R.id.twitterDialogTweet).performClick();
        assertTrue(AppDriver.waitUntil(10000, () -> HyvesStandIn.posts.size() == 2));
        assertEquals(List.of("tips.create", "Strand", "Lekker weer aan zee", HyvesManager.kCategoryReizen, "5"), HyvesStandIn.posts.get(1));

        // A token the server no longer knows: the post is refused with its error code; a cancel posts nothing.
        PreferenceManager.getDefaultSharedPreferences(sharer).edit().putString("hyvesToken", "old").commit();
        sharer.setHyvesKeys("hk", "hs", "weeronline-hyves://share");
        sharer.setHyvesPostListener(this);
        sharer.setHyvesCancelListener(() -> heard.add("cancelled"));
        for (int id : new int[] { R.id.twitterDialogTweet, R.id.twitterDialogCancel }) {
            sharer.postWhoWhatWhereInHyves("Regen");
            assertTrue(AppDriver.waitUntil(2000, () -> ShadowDialog.getLatestDialog().isShowing()));
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
        }
        assertTrue(AppDriver.waitUntil(10000, () -> heard.contains("error 25") && heard.contains("cancelled")));
        assertEquals(2, HyvesStandIn.posts.size());

        // Signed out, the member says no on Hyves's page: the refusal comes from an exchange off the UI thread.
        HyvesManager.removeCredentials(sharer);
        sharer.setHyvesKeys("hk", "hs", "weeronline-hyves://share");
        sharer.setHyvesPostListener(this);
        sharer.postWhoWhatWhereInHyves("Hagel");
        assertTrue(AppDriver.waitUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weeronline-hyves://share?denied=1")));
        assertFalse(heard.contains("error -1"));
        assertTrue(AppDriver.waitUntil(10000, () -> heard.contains("error -1")));
    }

    /** The sign-in page the app opened, as a browser shows it: it sends the member back to the app's callback. */
    static void signIn(ActivityController<Sharer> controller) throws Exception {
        Intent[] page = new Intent[1];
        assertTrue(AppDriver.waitUntil(10000, () -> (page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        HttpURLConnection browser = (HttpURLConnection) new URL(page[0].getDataString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
    }
}
