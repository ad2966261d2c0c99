/*
 * Holds one pollen type with its ID, its name and a per-day intensity list. It is built from JSON
 * or a Parcel and is also Serializable for the file cache. The JSON constructor sets no days, so
 * they are set afterwards with setDays.
 */
package com.ixtafen.weeronline.recreation;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtafen.weeronline.DayModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class PollenItemModel implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private String mPollenItemID;
	private String mPollenItemName;
	private ArrayList<DayModel> mDays;

	public PollenItemModel(JSONObject json) {
		setPollenItemID(json.optString("PollenItemID"));

		// isNull is true for a missing key or a JSON null, so "PollenNaam" wins when present and
		// "PollenItemName" is the fallback; optString gives an empty string when that key is
		// missing too.
		if (json.isNull("PollenNaam")) {
			setPollenItemName(json.optString("PollenItemName"));
		} else {
			setPollenItemName(json.optString("PollenNaam"));
		}
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them (ID, name, then the typed day list),
	 * so the two must change together.
	 */
	public PollenItemModel(Parcel in) {
		mPollenItemID = in.readString();
		mPollenItemName = in.readString();
		mDays = in.createTypedArrayList(DayModel.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ArrayList<DayModel> getDays() {
		return mDays;
	}

	// Getters and setters

	public String getPollenItemID() {
		return mPollenItemID;
	}

	public String getPollenItemName() {
		return mPollenItemName;
	}

	public void setDays(ArrayList<DayModel> days) {
		this.mDays = days;
	}

	public void setPollenItemID(String pollenItemID) {
		this.mPollenItemID = pollenItemID;
	}

	public void setPollenItemName(String pollenItemName) {
		this.mPollenItemName = pollenItemName;
	}
	
	public static final Parcelable.Creator<PollenItemModel> CREATOR = new Parcelable.Creator<PollenItemModel>() {
        @Override
        public PollenItemModel createFromParcel(Parcel in) {
            return new PollenItemModel(in);
        }

        @Override
        public PollenItemModel[] newArray(int size) {
            return new PollenItemModel[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPollenItemID);
		dest.writeString(mPollenItemName);
		dest.writeTypedList(mDays);
	}
}
