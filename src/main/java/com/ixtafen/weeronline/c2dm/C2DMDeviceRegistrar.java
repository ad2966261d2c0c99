package com.ixtafen.weeronline.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixtafen.weeronline.R;

public class C2DMDeviceRegistrar {
	
	public static boolean isRegisteredWithGoogle(Context mContext) {
		String regId = C2DMPrefs.getKey(mContext);
		
		return (regId != null);
	}
	
	//registers the device with Google
	public static void registerPN(Context mContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Intent intent = new Intent(mContext.getString(R.string.register_intent));
			
			intent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
			intent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
			intent.setPackage(mContext.getPackageName()); // the host starts no implicit service intent
			mContext.startService(intent);
		}
	}
	
	
	
	//this method first checks if already registered with Google 
	//if so it registers the device with the 3rd party server
	//if not it registers with Google
	public static void registerPN(Context mContext, GenericCallBack callback) {
		C2DMBroadcastReceiver mC2DMReceiver = new C2DMBroadcastReceiver(mContext);

		if (isRegisteredWithGoogle(mContext)) {
			//here we register with our own server
			mC2DMReceiver.sendRegistrationTo3rdPartyServer(C2DMPrefs.getKey(mContext), callback);
		} else {
			//here we register with Google
			Server.registerCallback = callback;
			registerPN(mContext);
		}
	}
	
	public static void unregisterPN(Context mContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Intent intent = new Intent(mContext.getString(R.string.unregister_intent));
			intent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
			intent.setPackage(mContext.getPackageName());
			mContext.startService(intent);
		}
	}
	
	public static void unregisterPN(Context mContext, GenericCallBack callback) {
		C2DMBroadcastReceiver mC2DMReceiver = new C2DMBroadcastReceiver(mContext);
		mC2DMReceiver.sendUnregistrationTo3rdPartyServer(C2DMPrefs.getKey(mContext), callback);
	}
	

	
	
}
