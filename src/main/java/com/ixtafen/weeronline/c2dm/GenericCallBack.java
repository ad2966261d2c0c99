/*
 * Runnable base whose public fields carry an error message, code and list.
 */
package com.ixtafen.weeronline.c2dm;

import java.util.ArrayList;

public abstract class GenericCallBack implements Runnable {

	public String mErrorMsg = "";
	public int mCode;
	public ArrayList mList;
    
}
