/*
 * Keeps the push token under one key in private "SH_PUSHY" preferences; getKey returns null when
 * none is stored, which registration checks treat as unregistered.
 */
package com.ixtafen.weeronline.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

class C2DMPrefs {
	private static String KEY = "c2dmregistrationKey";

	static void addKey(Context mContext, String key) {
		SharedPreferences.Editor editor = get(mContext).edit();
		editor.putString(KEY, key);
		editor.commit();
	}
	
	static SharedPreferences get(Context mContext) {
    	return mContext.getSharedPreferences("SH_PUSHY", Context.MODE_PRIVATE);
    }

	static String getKey(Context mContext) {
		return get(mContext).getString(KEY, null);
	}

	static void removeKey(Context mContext) {
		SharedPreferences.Editor editor = get(mContext).edit();
		editor.remove(KEY);
		editor.commit();
	}
}
