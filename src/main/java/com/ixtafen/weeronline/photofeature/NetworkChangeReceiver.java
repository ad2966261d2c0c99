/*
 * Broadcast receiver that, on connectivity changes, wakes the UploadService upload thread only
 * when the active network is Wi-Fi. getConnectivityStatus maps the active network to local codes:
 * Wi-Fi, mobile, or not connected for no network or any other network type.
 */
package com.ixtafen.weeronline.photofeature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtafen.weeronline.UploadService;

public class NetworkChangeReceiver extends BroadcastReceiver {
     
    /**
     * Local codes returned by getConnectivityStatus, separate from ConnectivityManager's own type
     * values.
     */
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_NOT_CONNECTED = 0;


    @Override
    public void onReceive(final Context context, final Intent intent) {
        int status = NetworkChangeReceiver.getConnectivityStatus(context);
        if(status == TYPE_WIFI){
            // Mobile or no connection leaves the upload thread waiting.
            UploadService.notifyUploadThread();
        }
    }
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
}
