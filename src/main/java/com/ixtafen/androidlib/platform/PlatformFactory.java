package com.ixtafen.androidlib.platform;

import android.os.Build;

/**
 * 
 * This class instantiates an object that provides features of Android API depending on the Android version installed
 * on the handset
 * 
 *
 */
public class PlatformFactory {

    public static int sdkInt;
    private static boolean initialized = false;

    public static Platform getCurrentPlatform() {
        init();
        // API 3 and below, exactly 4, and 5 or above each get their own implementation. A new
        // instance is built on every call.
        return sdkInt <= 3 ? new PlatformForResourcesAPI3() :
              sdkInt == 4?   new PlatformForResourcesAPI4andUP() : 
              new PlatformForResourcesAPI5AndUp();
    }

    public static int getAPIVersion() {
        init();
        return sdkInt;
    }

    private static void init() {
        if (!initialized) {
            // Build.VERSION.SDK is a string. It is parsed once and cached for later calls.
            sdkInt = Integer.parseInt(Build.VERSION.SDK);
            initialized = true;
        }

    }

}
