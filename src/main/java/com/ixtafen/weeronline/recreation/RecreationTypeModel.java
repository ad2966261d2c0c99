/*
 * Describes one recreation type: an ID, a display name and a key name. RecreationActivity and
 * RecreationAdapter compare the display name against the hayfever and UV index strings, while the
 * adapter turns the key name into icon and score lookups. Instances can be written to a Parcel or
 * serialized, and the Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.ixtafen.weeronline.recreation;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class RecreationTypeModel implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String mRecreationID;
	private String mRecreationName;
	private String mKeyName;

	public static final Parcelable.Creator<RecreationTypeModel> CREATOR = new Parcelable.Creator<RecreationTypeModel>() {
		@Override
		public RecreationTypeModel createFromParcel(Parcel in) {
			return new RecreationTypeModel(in);
		}

		@Override
		public RecreationTypeModel[] newArray(int size) {
			return new RecreationTypeModel[size];
		}
	};

	/**
	 * The name may contain HTML entities, which the adapter decodes with Html.fromHtml. The key
	 * name may contain "&euml;", which score matching turns into "e".
	 */
	public RecreationTypeModel(JSONObject json) {
		mRecreationID = json.optString("RecreationID");
		mRecreationName = json.optString("RecreationName");
		mKeyName = json.optString("KeyName");
	}
	
	public RecreationTypeModel(String recreationID, String recreationName, String keyName) {
		this.mRecreationID = recreationID;
		this.mRecreationName = recreationName;
		this.mKeyName = keyName;
	}

	public RecreationTypeModel(Parcel in) {
		mRecreationID = in.readString();
		mRecreationName = in.readString();
		mKeyName = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getRecreationID() {
		return mRecreationID;
	}
	
	public void setRecreationID(String recreationID) {
		this.mRecreationID = recreationID;
	}
	
	public String getRecreationName() {
		return mRecreationName;
	}
	
	public void setRecreationName(String recreationName) {
		this.mRecreationName = recreationName;
	}
	
	/**
	 * The accessor names differ from the field, which is filled from the JSON key KeyName.
	 */
	public String getRecreationKeyName() {
		return mKeyName;
	}
	
	public void setRecreationKeyName(String keyName) {
		this.mKeyName = keyName;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mRecreationID);
		dest.writeString(mRecreationName);
		dest.writeString(mKeyName);
	}
}
