/*
 * Extends the level-4 platform with a fade transition between activities; PlatformFactory returns
 * it above SDK level 4.
 */
package com.ixtafen.androidlib.platform;

import android.app.Activity;
import android.content.Context;

import xs2.andlib.R;

public class PlatformForResourcesAPI5AndUp extends PlatformForResourcesAPI4andUP{
  
    public void setFadingAnimationBetweenActivities(Context ctx){
        if (ctx != null){
            ((Activity) ctx).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
