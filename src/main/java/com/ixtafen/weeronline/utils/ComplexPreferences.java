package com.ixtafen.weeronline.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * SharedPreferences that keep whole objects, each as its JSON text under its key. putObject only
 * stages a value; commit() writes what was staged.
 */
public class ComplexPreferences {

	private static final Gson GSON = new Gson();
	private final SharedPreferences mPreferences;
	private final SharedPreferences.Editor mEditor;

	private ComplexPreferences(Context context, String name, int mode) {
		mPreferences = context.getSharedPreferences(name, mode);
		mEditor = mPreferences.edit();
	}

	public static ComplexPreferences getComplexPreferences(Context context, String name, int mode) {
		return new ComplexPreferences(context, name, mode);
	}

	public void putObject(String key, Object object) {
		mEditor.putString(key, GSON.toJson(object));
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public <T> T getObject(String key, Class<T> type) {
		String json = mPreferences.getString(key, null);
		return json == null ? null : GSON.fromJson(json, type);
	}

	public boolean commit() {
		return mEditor.commit();
	}
}
