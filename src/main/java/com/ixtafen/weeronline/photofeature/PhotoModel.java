/*
 * Holds one photo's id, URL and integer flags, built from a JSON object, from plain values or from
 * a Parcel, and can be passed on by Java serialization or as a Parcelable.
 */
package com.ixtafen.weeronline.photofeature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class PhotoModel implements Serializable, Parcelable {

	public static final String IMAGE_ID_KEY = "ImageId";

	/**
	 * Fixed id, so Java serialization does not derive one from the class shape.
	 */
	private static final long serialVersionUID = 7526471155622776137L;

	private String mImageID;    // Serializable fields

	private String mImageUrl;

	private int mImageFlags;

	private static final String URL_KEY = "Url";

	private static final String FLAGS_KEY = "Flags";

	public PhotoModel(JSONObject object) {
		// optString and optInt do not throw on a missing key; they yield an empty string and 0
		// instead.
		mImageID = object.optString(IMAGE_ID_KEY);
		mImageUrl = object.optString(URL_KEY);
		mImageFlags = object.optInt(FLAGS_KEY);
	}

	public PhotoModel(String imageID, String url, int flags) {
		this.mImageID = imageID;
		this.mImageUrl = url;
		this.mImageFlags = flags;
	}

	public PhotoModel(Parcel in) {
		// Reads the fields in the same order writeToParcel writes them; changing one side without
		// the other would mix up the values.
		mImageID = in.readString();
		mImageUrl = in.readString();
		mImageFlags = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mImageID);
		dest.writeString(mImageUrl);
		dest.writeInt(mImageFlags);
	}

	public static final Creator<PhotoModel> CREATOR = new Creator<PhotoModel>() {
		public PhotoModel createFromParcel(Parcel in) {
			return new PhotoModel(in);
		}

		public PhotoModel[] newArray(int size) {
			return new PhotoModel[size];
		}
	};

	public String getmImageID() {
		return mImageID;
	}

	public void setImageID(String imageID) {
		this.mImageID = imageID;
	}

	public String getmImageUrl() {
		return mImageUrl;
	}

	public int getmImageFlags() {
		return mImageFlags;
	}

	/**
	 * Adds one in place, e.g. flags 3 become 4; at Integer.MAX_VALUE the int wraps to
	 * Integer.MIN_VALUE.
	 */
	public void increaseImageFlags() {
		this.mImageFlags++;
	}
}
