/*
 * Fallback Platform that PlatformFactory returns at SDK level 3 or lower; density calls do nothing
 * or report the default density.
 */
package com.ixtafen.androidlib.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

public class PlatformForResourcesAPI3 implements Platform {

    
    public void setDensity(Canvas canvas, int density){}
    
    public int getDensity(Activity ctx) {
        return DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * targetDensity is ignored, so a 100-pixel-tall bitmap reports 100 for any density; width
     * below works the same way.
     */
    public int getScaledHeight(Bitmap resource, int targetDensity) {
        return resource.getHeight();
    }

    public int getScaledWidth(Bitmap resource, int targetDensity) {
        return resource.getWidth();
    }

    public void setFadingAnimationBetweenActivities(Context ctx){}

}
