/*
 * Holds one dated score entry with an offset number, a date and a weather digit, all kept as
 * strings. It can be built from JSON, from values or from a Parcel, and can also be stored with
 * Java serialization. The Parcel constructor reads the three strings in the order writeToParcel
 * writes them, so both must change together.
 */
package com.ixtafen.weeronline.recreation;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class RecreationScoreModel implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	private String mOffsetNumber;
	private String mDate;
	private String mWeatherDigit;

	/**
	 * The Android framework uses CREATOR to rebuild instances and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<RecreationScoreModel> CREATOR = new Parcelable.Creator<RecreationScoreModel>() {
		@Override
		public RecreationScoreModel createFromParcel(Parcel in) {
			return new RecreationScoreModel(in);
		}

		@Override
		public RecreationScoreModel[] newArray(int size) {
			return new RecreationScoreModel[size];
		}
	};

	/**
	 * Missing keys become the empty string through optString, never null, while the other
	 * constructors can hold null.
	 */
	public RecreationScoreModel(JSONObject json) {
		mOffsetNumber = json.optString("OffsetNumber");
		mDate = json.optString("Date");
		mWeatherDigit = json.optString("WeatherDigit");
	}
	
	public RecreationScoreModel(String offsetNumber, String date, String weatherDigit) {
		this.mOffsetNumber = offsetNumber;
		this.mDate = date;
		this.mWeatherDigit = weatherDigit;
	}

	public RecreationScoreModel(Parcel in) {
		mOffsetNumber = in.readString();
		mDate = in.readString();
		mWeatherDigit = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getOffsetNumber() {
		return mOffsetNumber;
	}

	public void setOffsetNumber(String offsetNumber) {
		this.mOffsetNumber = offsetNumber;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}

	public String getWeatherDigit() {
		return mWeatherDigit;
	}

	public void setWeatherDigit(String weatherDigit) {
		this.mWeatherDigit = weatherDigit;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mOffsetNumber);
		dest.writeString(mDate);
		dest.writeString(mWeatherDigit);
	}
}
