package com.ixtafen.weeronline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtafen.androidlib.SplashActivity;
import com.ixtafen.androidlib.platform.PlatformFactory;
import com.ixtafen.weeronline.c2dm.C2DMDeviceRegistrar;
import com.ixtafen.weeronline.forecast.ForecastActivity;

public class SplashWeerOnline extends SplashActivity{
    
	private WeerOnlineDataStorage db;
	ImageView splash;	
	
    @SuppressLint("NewApi")
	@Override
	protected void callFirstActivity() {
    	// Goes straight to the forecast only when the database exists and a preferred location is
    	// stored.
    	db = WeerOnlineDataStorage.getInstance(getApplicationContext());
    	/** Data base is ready and location is set.  */
    	if(db.checkDataBase() && db.hasPreferredLocation()){
    		splash.setBackgroundDrawable(null);
    		// The UV and weather score symbols are fetched into the ready db.
    		startService(new Intent(this, UpdateImagesService.class));
			Intent intent = new Intent(SplashWeerOnline.this, ForecastActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
    	} else { /** Clean Up if db has not been copied or if location has not been set */
    		SharedPreferences prefs = getSharedPreferences("WEERONLINE", Context.MODE_PRIVATE);
    		/** Clean notifications */	
    		SharedPreferences.Editor editor = prefs.edit();
    		// The flag is committed synchronously before push notifications are unregistered.
    		editor.putString("pn_clear", "yup");
    		editor.commit();
    		C2DMDeviceRegistrar.unregisterPN(this);
    		/** Wait for the db, then continue in the intermission activity */
			new WaitForDataBase().execute();
    	}
	}

    /** As the base, but the splash finishes only once the next screen is started (after the db wait). */
    @Override
    protected void startFirstActivity() {
    	if (!finishing) {
    		finishing = true;
    		callFirstActivity();
    		PlatformFactory.getCurrentPlatform().setFadingAnimationBetweenActivities(this);
    	}
    }

    @Override
    protected void initialize(){
    	/**  
    	 * Shows the splash image and starts the splash task, which later
    	 * calls callFirstActivity().
    	 * **/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		finishing = false;
		// The plain ImageView holding the splash background is cleared before the next activity
		// starts.
		splash = new ImageView(this);
		splash.setBackgroundResource(R.drawable.splash_weeronline);
		setContentView(splash);
		
		task = new SplashTask();
        task.execute();
        
        Log.i("XS2", "App identifier: " + MyApplication.APP_IDENTIFIER);
	}
    
    /** Waits up to 30 seconds for the db to be in place */
    class WaitForDataBase extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(final Void... args) {
        	// Polls checkDataBase on the background thread without sleeping. It returns 1 once the
        	// database exists, or 0 after 30 000 ms.
        	long end = System.currentTimeMillis()+30000;
        	while(!db.checkDataBase()){
        		if(System.currentTimeMillis() > end)
        			return 0;	//We failed by time out.
        	}
        	return 1;
        }

        @SuppressLint("NewApi")
		@Override
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            // 1 means the database appeared in time, and setup continues in IntermissionActivity.
            if(success == 1){
				splash.setBackgroundDrawable(null);
				startService(new Intent(SplashWeerOnline.this, UpdateImagesService.class));
				Intent intent = new Intent(SplashWeerOnline.this, IntermissionActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
            } else {
                Toast.makeText(SplashWeerOnline.this, "Can't copy db :(",
                        Toast.LENGTH_LONG).show();
            	// On timeout the user sees a toast and the splash closes with no next screen.
            	finish();
            }
        }

    }
      
    
}
