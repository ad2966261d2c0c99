package com.ixtafen.androidlib;

/**
 * Constants of the XS2 Android App Library.
 * 
 */
public class ActivityConstants {
	
	
	/**
	 * Request codes. OTHER_TAB_OPENED_RESULT is a result code that also equals 2.
	 */
	public final static int TAB_REQUEST = 2;
	public final static int OTHER_TAB_OPENED_RESULT = 2;
	public final static int LOGIN_REQUEST = 3;
	public final static int CHILD_REQUEST = 4;

}
