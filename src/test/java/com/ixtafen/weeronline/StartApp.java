package com.ixtafen.weeronline;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the replacement server, launches the app at SplashWeerOnline as a
 * device would, follows each activity the app starts and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("== SplashWeerOnline (launcher)");
        Activity screen = AppDriver.launch();
        while (screen != null) {
            AppDriver.settle(2000);
            System.out.println("== " + AppDriver.screen(screen));
            screen = AppDriver.follow(3000);
        }
        System.out.println("== waiting for the user");
    }
}
