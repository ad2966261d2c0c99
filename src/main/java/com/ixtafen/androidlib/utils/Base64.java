package com.ixtafen.androidlib.utils;

/**
 * Base64 text of binary data, on one line with no breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
