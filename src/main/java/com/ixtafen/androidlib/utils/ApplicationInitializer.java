/*
 * Process-wide one-time setup. The first init call fills the public static metrics field from the
 * activity's display and starts the analytics tracker. Later calls do nothing until destroy clears
 * the instance.
 */
package com.ixtafen.androidlib.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixtafen.androidlib.googleanalytics.AnalyticsHelper;

public class ApplicationInitializer {
    public static DisplayMetrics metrics;
    private static ApplicationInitializer instance;

    private ApplicationInitializer(Context context, String analytics_account){
        metrics = new DisplayMetrics();
        
        // The instance is still stored on a null context, so later init calls with a real context
        // are skipped until destroy.
        if(context == null){
            Log.w("ApplicationInitializer.ApplicationInitializer" , "Variable 'context' is null. Aborting.");
        }else{
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            AnalyticsHelper.initializeTrackerInstance(context, analytics_account);
        }
    }
    
    
    public static void init(Context context, String analytics_account) {
        if (instance == null) {
            instance = new ApplicationInitializer(context, analytics_account); 
        }
    }
    
    public static void destroy(Context context){
        // metrics keeps its last value after this.
        instance = null;
    }
}
