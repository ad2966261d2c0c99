/*
 * Background task that fetches the photo gallery status for one city through
 * APIHelper.getGalleryStatus, using the shared AbstractActivity.sFormat, while LoadTask shows the
 * loading message. The result is stored in status once the task completes.
 */
package com.ixtafen.weeronline.photofeature;

import android.content.Context;

import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.StatusWrapper;
import com.ixtafen.weeronline.network.APIHelper;

public class LoadGalleryStatus extends LoadTask<Void, Void, StatusWrapper> {
	
	StatusWrapper status;
	String mCityID;

    public LoadGalleryStatus(Context context, String cityID) {
        super(context, context.getResources().getString(R.string.loading_message));
        mCityID = cityID;
    }

    @Override
	protected StatusWrapper doInBackground(Void... params) {
		AppStatus appStatus = AppStatus.getInstance(context);
		// Offline, and when the request throws, the task yields null.
		if (appStatus.isConnected()) { // Check if network is present
			try {
		    	return APIHelper.getGalleryStatus(context,
		    			AbstractActivity.sFormat, mCityID);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		return null;
	}
    
    @Override
	protected void onPostExecute(StatusWrapper results) {
		super.onPostExecute(results);
		// status stays null until this runs on the UI thread after completion.
		status = results;
	}

}
