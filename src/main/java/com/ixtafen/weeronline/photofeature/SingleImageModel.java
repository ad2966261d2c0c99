/*
 * Holds the data for one image shown on its own: the PhotoModel it came from, a full-screen URL, a
 * position, a creation date and a map of string values. Every member is a plain getter or setter
 * with no checks.
 */
package com.ixtafen.weeronline.photofeature;

import java.util.HashMap;

public class SingleImageModel
{
	private PhotoModel mPhotoModel;
	private String mRawURI;
	/**
	 * The position is stored as given, and this class never checks it against any list.
	 */
	private int mPosition;
	
	public String getDateCreated()
	{
		return mDateCreated;
	}

	public void setDateCreated(String dateCreated)
	{
		mDateCreated = dateCreated;
	}

	private String mDateCreated;
	
	public SingleImageModel (PhotoModel photoModel)
	{
		mPhotoModel = photoModel;
	}

	public PhotoModel getPhotoModel()
	{
		return mPhotoModel;
	}

	public String getFullScreenImageUrl()
	{
		return mRawURI;
	}
	
	public void setFullScreenImageUrl(String url)
	{
		mRawURI = url;
	}

	public int getPosition()
	{
		return mPosition;
	}

	public void setPosition(int position)
	{
		mPosition = position;
	}
	
	private HashMap<String,String> mValuesMap;

	/**
	 * The map reference itself is stored, so later changes the caller makes to that map are seen
	 * through getmValuesMap.
	 */
	public void setValues(HashMap<String,String> valuesMap)
	{
		mValuesMap = valuesMap;
	}

	public HashMap<String,String> getmValuesMap()
	{
		return mValuesMap;
	}
	
}
