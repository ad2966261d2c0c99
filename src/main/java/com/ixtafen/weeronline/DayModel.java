/*
 * Holds one forecast entry as sixteen string fields, filled from a JSON object, from a Parcel or
 * through setters. The JSON constructor reads each key with "" as the default. It rewrites Date
 * from UTC into the device's default time zone, keeping the "yyyy-MM-dd HH:mm:ss" pattern. The
 * Parcel constructor and writeToParcel move every field in one fixed order, which CREATOR relies
 * on to rebuild instances. The class is also Serializable.
 */
package com.ixtafen.weeronline;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class DayModel implements Parcelable, Serializable {
	/**
	 * Version stamp for Java serialization; changing it makes previously serialized instances fail
	 * to load.
	 */
	private static final long serialVersionUID = 1L;
	private String mOffsetNumber;
	private String mDate;
	private String mWeatherSymbolID;
	private String mWeatherSymbolMorningID;
	private String mWeatherSymbolAfternoonID;
	private String mWeatherSymbolEveningID;
	private String mWindSymbolID;
	private String mWeatherDigitID;
	private String mTemperature;
	private String mMinTemperature;
	private String mMaxTemperature;
	private String mSunShinePercentage;
	private String mPrecipitationChance;
	private String mPrecipitationAmount;
	private String mUVIndexID;
	private String mIntensityID;

	/**
	 * Leaves every field null until the setters fill it.
	 */
	public DayModel() {
	}

	/**
	 * Every absent key yields "", so no field is null after this constructor.
	 */
	public DayModel(JSONObject model) {
		mOffsetNumber = model.optString("OffsetNumber", "");
		mDate = model.optString("Date", "");
		// The source time is read as UTC: 12:00:00 in Date becomes 14:00:00 on a device whose
		// default zone is two hours ahead.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(mDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Uses the same pattern in the default zone, so only the clock time, and with it possibly
        // the day, changes.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        try {
            mDate = formatter.format(date);
        } catch (RuntimeException e) {
            Log.d(Constants.TAG, "DayModel.constructor: " + e.getMessage());
            mDate = model.optString("Date", "");
        }
		mWeatherSymbolID = model.optString("WeatherSymbolID", "");
		mWeatherSymbolMorningID = model.optString("WeatherSymbolMorningID", "");
		mWeatherSymbolAfternoonID = model.optString("WeatherSymbolAfternoonID", "");
		mWeatherSymbolEveningID = model.optString("WeatherSymbolEveningID", "");
		mWindSymbolID = model.optString("WindSymbolID", "");
		mWeatherDigitID = model.optString("WeatherDigitID", "");
		mTemperature = model.optString("Temperature", "");
		mMinTemperature = model.optString("MinTemperature", "");
		mMaxTemperature = model.optString("MaxTemperature", "");
		mSunShinePercentage = model.optString("SunShinePercentage", "");
		mPrecipitationChance = model.optString("PrecipitationChance", "");
		mPrecipitationAmount = model.optString("PrecipitationAmount", "");
		mUVIndexID = model.optString("UVIndexID", "");
		mIntensityID = model.optString("IntensityID", "");
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them; a mismatch would shift every
	 * later value into the wrong field.
	 */
	public DayModel(Parcel in) {
		mOffsetNumber = in.readString();
		mDate = in.readString();
		mWeatherSymbolID = in.readString();
		mWeatherSymbolMorningID = in.readString();
		mWeatherSymbolAfternoonID = in.readString();
		mWeatherSymbolEveningID = in.readString();
		mWindSymbolID = in.readString();
		mWeatherDigitID = in.readString();
		mTemperature = in.readString();
		mMinTemperature = in.readString();
		mMaxTemperature = in.readString();
		mSunShinePercentage = in.readString();
		mPrecipitationChance = in.readString();
		mPrecipitationAmount = in.readString();
		mUVIndexID = in.readString();
		mIntensityID = in.readString();		
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	public String getDate() {
		return mDate;
	}

	public String getIntensityID() {
		return mIntensityID;
	}

	public String getMaxTemperature() {
		return mMaxTemperature;
	}

	public String getMinTemperature() {
		return mMinTemperature;
	}

	public String getOffsetNumber() {
		return mOffsetNumber;
	}

	public String getPrecipitationAmount() {
		return mPrecipitationAmount;
	}

	public String getPrecipitationChance() {
		return mPrecipitationChance;
	}

	public String getSunShinePercentage() {
		return mSunShinePercentage;
	}

	public String getTemperature() {
		return mTemperature;
	}

	public String getUVIndexID() {
		return mUVIndexID;
	}

	public String getWeatherDigitID() {
		return mWeatherDigitID;
	}

	public String getWeatherSymbolAfternoonID() {
		return mWeatherSymbolAfternoonID;
	}

	public String getWeatherSymbolEveningID() {
		return mWeatherSymbolEveningID;
	}

	public String getWeatherSymbolID() {
		return mWeatherSymbolID;
	}

	public String getWeatherSymbolMorningID() {
		return mWeatherSymbolMorningID;
	}

	public String getWindSymbolID() {
		return mWindSymbolID;
	}

	/**
	 * Stores the value as given, without the time zone conversion that the JSON constructor
	 * applies.
	 */
	public void setDate(String date) {
		this.mDate = date;
	}

	public void setIntensityID(String intensityID) {
		this.mIntensityID = intensityID;
	}

	public void setMaxTemperature(String maxTemperature) {
		this.mMaxTemperature = maxTemperature;
	}

	public void setMinTemperature(String minTemperature) {
		this.mMinTemperature = minTemperature;
	}

	public void setOffsetNumber(String offsetNumber) {
		this.mOffsetNumber = offsetNumber;
	}

	public void setPrecipitationAmount(String precipitationAmount) {
		this.mPrecipitationAmount = precipitationAmount;
	}

	public void setPrecipitationChance(String precipitationChance) {
		this.mPrecipitationChance = precipitationChance;
	}

	public void setSunShinePercentage(String sunShinePercentage) {
		this.mSunShinePercentage = sunShinePercentage;
	}

	public void setTemperature(String temperature) {
		this.mTemperature = temperature;
	}

	public void setUVIndexID(String uVIndexID) {
		this.mUVIndexID = uVIndexID;
	}

	public void setWeatherDigitID(String weatherDigitID) {
		this.mWeatherDigitID = weatherDigitID;
	}

	public void setWeatherSymbolAfternoonID(String weatherSymbolAfternoonID) {
		this.mWeatherSymbolAfternoonID = weatherSymbolAfternoonID;
	}

	public void setWeatherSymbolEveningID(String weatherSymbolEveningID) {
		this.mWeatherSymbolEveningID = weatherSymbolEveningID;
	}

	public void setWeatherSymbolID(String weatherSymbolID) {
		this.mWeatherSymbolID = weatherSymbolID;
	}

	public void setWeatherSymbolMorningID(String weatherSymbolMorningID) {
		this.mWeatherSymbolMorningID = weatherSymbolMorningID;
	}

	public void setWindSymbolID(String windSymbolID) {
		this.mWindSymbolID = windSymbolID;
	}

	/**
	 * Writes all sixteen fields as strings; a new field must be written here and read at the same
	 * position in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mOffsetNumber);
		dest.writeString(mDate);
		dest.writeString(mWeatherSymbolID);
		dest.writeString(mWeatherSymbolMorningID);
		dest.writeString(mWeatherSymbolAfternoonID);
		dest.writeString(mWeatherSymbolEveningID);
		dest.writeString(mWindSymbolID);
		dest.writeString(mWeatherDigitID);
		dest.writeString(mTemperature);
		dest.writeString(mMinTemperature);
		dest.writeString(mMaxTemperature);
		dest.writeString(mSunShinePercentage);
		dest.writeString(mPrecipitationChance);
		dest.writeString(mPrecipitationAmount);
		dest.writeString(mUVIndexID);
		dest.writeString(mIntensityID);
	}

	/**
	 * Android uses this creator to rebuild DayModel objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<DayModel> CREATOR = new Parcelable.Creator<DayModel>() {
		public DayModel createFromParcel(Parcel in) {
			return new DayModel(in);
		}

		public DayModel[] newArray(int size) {
			return new DayModel[size];
		}
	};
}
