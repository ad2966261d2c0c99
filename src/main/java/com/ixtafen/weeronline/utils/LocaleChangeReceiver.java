package com.ixtafen.weeronline.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.WeerOnlineDataStorage;

import java.io.File;

/**
 * This class is used to catch the changing language and country.
 * When the locale is changed, this class will delete the previous locale files, reload the favorites data
 * and re-start the app.
 *
 */
public class LocaleChangeReceiver extends BroadcastReceiver {
 
	public SharedPreferences prefs;
	private Context mContext;
    /**
     * Empty constructor for Broadcast receiver
     */
    public LocaleChangeReceiver() {
    	
	}
    
    public LocaleChangeReceiver(Context context){
    	mContext = context;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// The context passed with the broadcast is the one the task uses.
    	mContext = context;
    	// Deleting files and reloading favorites run through an AsyncTask rather than inside
    	// onReceive.
    	new DeleteFiles(mContext).execute();
    }
    
    /**
     * Task that deletes the previous locale files in the shared folder when the locale
     * of the system change and restart the app
     *
     */
    class DeleteFiles extends AsyncTask<Void, Void, Void>{
    	/**
    	 * Stays empty when no external files folder is available, and then doInBackground deletes
    	 * nothing.
    	 */
    	private String mFilePath = "";
    	private Context mTaskContext;
    	
    	public DeleteFiles(Context context){
    		mTaskContext = context;

    		if (mFilePath.equals("")) {
                try {
                	// getExternalFilesDir returns null when external storage is unavailable.
                	File folder = context.getExternalFilesDir(null);
                	if(folder != null){
                		mFilePath = folder.getCanonicalPath();
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    	}
    	
    	@Override
    	protected Void doInBackground(Void...params){
    		if (!mFilePath.equals("")) {
                File fileList = new File(mFilePath);
                if(fileList != null){
	                File[] filenames = fileList.listFiles();
	                // Only plain files at the top level are deleted. Subfolders and their contents
	                // stay.
	                for (File tmpf : filenames) {
	                    if (tmpf.isFile()) {	  
	                        tmpf.delete();
	                    }
	                }
                }
    		}
    		
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result){
    		super.onPostExecute(result);
    		
      		Log.d("FONSO", "All files deleted");
        	
        	// Favorites are reloaded after the files are gone, then the package is restarted.
        	WeerOnlineDataStorage.getInstance(mTaskContext).getFavoritesData(mTaskContext, AbstractActivity.sCities);
    		// restartPackage no longer stops a running app (and needs a permission the app lacks), so
    		// the app is started again at its launcher in a fresh task.
    		Intent restart = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
    		restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		mContext.startActivity(restart);
    	}
    }
}
