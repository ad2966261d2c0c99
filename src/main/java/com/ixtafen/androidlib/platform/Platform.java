package com.ixtafen.androidlib.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 
 * This interface provides features available depending on the Android API installed on the handset
 * 
 *
 */
public interface Platform {

    /**
     * PlatformFactory picks the implementation by API level. The API 3 one ignores density and
     * returns unscaled sizes.
     */
    void setDensity(Canvas canvas, int density);

    int getDensity(Activity ctx);

    int getScaledHeight(Bitmap resource, int targetDensity);

    int getScaledWidth(Bitmap resource, int targetDensity);

    void setFadingAnimationBetweenActivities(Context ctx);

}
