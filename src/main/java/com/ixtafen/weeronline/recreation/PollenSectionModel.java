/*
 * Holds one pollen section: an ID, a display name and a list of PollenItemModel entries. It can
 * travel between Android components as a Parcel or be stored with Java serialization. The Parcel
 * constructor reads the fields in the order writeToParcel writes them, so the two must change
 * together.
 */
package com.ixtafen.weeronline.recreation;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class PollenSectionModel implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	private String mPollenSectionID;
	private String mPollenSectionName;
	private ArrayList<PollenItemModel> mPollenItems;

	public static final Parcelable.Creator<PollenSectionModel> CREATOR = new Parcelable.Creator<PollenSectionModel>() {
		@Override
		public PollenSectionModel createFromParcel(Parcel in) {
			return new PollenSectionModel(in);
		}

		@Override
		public PollenSectionModel[] newArray(int size) {
			return new PollenSectionModel[size];
		}
	};

	public PollenSectionModel() {
		super();
	}

	/**
	 * Only PollenSectionID is read. The name and items stay null until their setters are called,
	 * and a missing key gives optString's empty string.
	 */
	public PollenSectionModel(JSONObject json) {
		mPollenSectionID = json.optString("PollenSectionID");
	}

	public PollenSectionModel(Parcel in) {
		mPollenSectionID = in.readString();
		mPollenSectionName = in.readString();
		// When a null list was written, createTypedArrayList returns null, so a section without
		// items comes back with a null list rather than an empty one.
		mPollenItems = in.createTypedArrayList(PollenItemModel.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getPollenSectionID() {
		return mPollenSectionID;
	}

	public void setPollenSectionID(String pollenSectionID) {
		this.mPollenSectionID = pollenSectionID;
	}

	public String getPollenSectionName() {
		return mPollenSectionName;
	}

	public void setPollenSectionName(String pollenSectionName) {
		this.mPollenSectionName = pollenSectionName;
	}

	public ArrayList<PollenItemModel> getPollenItems() {
		return mPollenItems;
	}

	public void setPollenItems(ArrayList<PollenItemModel> pollenItems) {
		this.mPollenItems = pollenItems;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPollenSectionID);
		dest.writeString(mPollenSectionName);
		// The items are written with their own CREATOR format, which must match the
		// createTypedArrayList call in the Parcel constructor.
		dest.writeTypedList(mPollenItems);
	}
}
