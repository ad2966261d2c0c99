/*
 * Carries one queued photo upload: user, title, description, location, photo, metadata fields, a
 * token, a queue position and a sent flag. It implements Serializable so it can be stored and
 * restored as a whole. getMetaDataFieldsJSON turns its data into the field-id-to-value JSON object
 * for the request.
 */
package com.ixtafen.weeronline.photofeature;

import android.os.Build;

import com.ixtafen.weeronline.LocationModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// a class that has all the required details of a query sent to the webservice
public class UploadImageModel implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps stored copies readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 7226771255622776137L;
	public static final String GEO_ID_KEY = "GeoId"; //$NON-NLS-1$
	public static final String TOKEN_KEY = "Token"; //$NON-NLS-1$

	private String mToken;
	private String mUser;
	private String mTitle;
	private String mDescription;
	private LocationModel mLocationModel;
	private PhotoModel mPhotoModel;
	private ArrayList<ImageMetaDataField> mMetaDataFields;
	private int mQueuePosition;
	
	public String getToken()
	{
		return mToken;
	}
	public void setToken(String token)
	{
		mToken = token;
	}
	public String getUser()
	{
		return mUser;
	}
	public void setUser(String user)
	{
		mUser = user;
	}
	public String getTitle()
	{
		return mTitle;
	}
	public void setTitle(String title)
	{
		mTitle = title;
	}
	public String getDescription()
	{
		return mDescription;
	}
	public void setDescription(String description)
	{
		mDescription = description;
	}
	public LocationModel getLocationModel()
	{
		return mLocationModel;
	}
	public void setLocationModel(LocationModel locationModel)
	{
		mLocationModel = locationModel;
	}
	public PhotoModel getPhotoModel()
	{
		return mPhotoModel;
	}
	public void setPhotoModel(PhotoModel photoModel)
	{
		mPhotoModel = photoModel;
	}
	public ArrayList<ImageMetaDataField> getMetaDataFields()
	{
		return mMetaDataFields;
	}
	public void setMetaDataFields(ArrayList<ImageMetaDataField> metaDataFields)
	{
		mMetaDataFields = metaDataFields;
	}
	public int getQueuePosition()
	{
		return mQueuePosition;
	}
	public void setQueuePosition(int queuePosition)
	{
		mQueuePosition = queuePosition;
	}

	private boolean mWasSent;

	public boolean isWasSent()
	{
		return mWasSent;
	}
	public void setWasSent(boolean wasSent)
	{
		this.mWasSent = wasSent;
	}
	public JSONObject getMetaDataFieldsJSON()
	{
		// Without a metadata field list, a fixed set of five entries is built: the user, title and
		// description under their ImageMetaDataField ids, the OS string under "4" and the device
		// model under "3". With a list, each field's id becomes the key and its value is used
		// directly. If two fields share an id, the later one replaces the earlier one.
		Map<String, String> map = new HashMap<String, String>();
		if (mMetaDataFields == null) {
            map.put(ImageMetaDataField.USER_ID, mUser);
            map.put(ImageMetaDataField.TITLE_ID, mTitle);
            map.put(ImageMetaDataField.DESCRIPTION_ID, mDescription);
            map.put("4", "Android_" + Build.VERSION.SDK_INT); //$NON-NLS-1$
            map.put("3", Build.MODEL); //$NON-NLS-1$
		} else {
			for (ImageMetaDataField field : mMetaDataFields) {
				map.put(String.valueOf(field.getMetaFieldId()), field.getKeyValue());
			}
		}
		return new JSONObject(map);
	}

	
}
