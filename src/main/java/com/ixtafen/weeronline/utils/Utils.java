package com.ixtafen.weeronline.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixtafen.weeronline.R;

import java.lang.reflect.Field;

/**
 * Utils class. It provides basic methods that are used repeatedly within the code.
 *
 */
public class Utils {
	
	/**
	 * Check if the String parameter is valid or not.
	 * @param value
	 * @return True if the String is valid, false otherwise.
	 */
	public static boolean isValid(String value){
		// The literal text "null" is rejected as well as null and the empty string.
		return value != null && !value.equals("null") && !value.equals("") ;
	}
	
	/**
	 * Looks up a string resource by the name of its field in R.string.
	 *  
	 * @param context
	 * @param name
	 * @return The string resource, or an empty string if no such resource exists.
	 */
	public static String getStringByName(Context context, String name){
		try {
		    // getField finds only public fields. An unknown name leads to the empty string being
		    // returned.
		    Field field = R.string.class.getField(name);
		    int stringId = field.getInt(null);
		    return context.getString(stringId);
		}
		catch(IllegalAccessException e) { }
		catch (NoSuchFieldException e) { }
		return "";
	}
	
	/**
	 * Looks up a drawable resource by its field name in R.drawable, the same way getStringByName
	 * does. Returns null when no such field exists.
	 */
	public static Drawable getDrawableByName(Context context, String name){
		try {
		    Field field = R.drawable.class.getField(name);
		    int drawableId = field.getInt(null);
		    return context.getResources().getDrawable(drawableId);
		}
		catch(IllegalAccessException e) { }
		catch (NoSuchFieldException e) { }
		return null;
	}
}
