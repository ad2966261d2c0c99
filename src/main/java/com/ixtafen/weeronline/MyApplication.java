/*
 * Application entry point. It reads the flavor name from the app_name string resource into the
 * static APP_IDENTIFIER, then switches the resource locale to Dutch or German to match, and
 * finally initialises the measurement helper. Other screens, such as the location picker, compare
 * APP_IDENTIFIER against the three name constants, so it must be set here before they run.
 */
package com.ixtafen.weeronline;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.testflightapp.lib.TestFlight;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

import java.util.Locale;

public class MyApplication extends Application {
	
	public static final String APP_WEERONLINE = "Weeronline.nl";
	public static final String APP_FOCUS = "Focus";
	public static final String APP_METEOVISTA = "Meteovista";
	
	/**
	 * Set once in onCreate from R.string.app_name; it stays null until then.
	 */
	public static String APP_IDENTIFIER;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
    	TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
	    
		APP_IDENTIFIER = getResources().getString(R.string.app_name);
		if(APP_IDENTIFIER.equals(APP_WEERONLINE)){
		    changeAppLanguage("nl");
	    } else if(APP_IDENTIFIER.equals(APP_FOCUS)){
	    	changeAppLanguage("de");
	    } else if(APP_IDENTIFIER.equals(APP_METEOVISTA)){
	    }
		
		// Runs after the locale switch, so any resources the helper loads are already localized.
		MeasurementHelper.init(this);
	}
	
	private void changeAppLanguage(String lang){
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(lang);
		res.updateConfiguration(conf, dm);
	}
}
