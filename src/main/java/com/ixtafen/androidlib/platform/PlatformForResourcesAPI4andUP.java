/*
 * Platform that PlatformFactory returns at SDK level 4, and, through its subclass, above it. It
 * passes densities to the Canvas and Bitmap scaling calls and reads the screen density from the
 * activity's display.
 */
package com.ixtafen.androidlib.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

public class PlatformForResourcesAPI4andUP implements Platform{

    public void setDensity(Canvas canvas, int density){
        canvas.setDensity(density);
    }
    
    public int getDensity(Activity ctx){
        int densityDpi; 
        // A null activity falls back to the default density instead of failing.
        if (ctx == null){
            densityDpi = DisplayMetrics.DENSITY_DEFAULT;
        }else{
            DisplayMetrics metrics = new DisplayMetrics();
            ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            densityDpi = metrics.densityDpi;
        } 
        return densityDpi;
    }
    
    
    /**
     * The Bitmap scales its own height from its stored density to targetDensity.
     */
    public int getScaledHeight(Bitmap resource, int targetDensity) {
        return resource.getScaledHeight(targetDensity);
    }

    public int getScaledWidth(Bitmap resource, int targetDensity) {
        return resource.getScaledWidth(targetDensity);
    }
    
    public void setFadingAnimationBetweenActivities(Context ctx){
        //Not able to do it for Androids < 5
    }

	

}
