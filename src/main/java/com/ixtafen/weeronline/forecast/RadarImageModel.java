package com.ixtafen.weeronline.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One radar image: its date and image URL from the Weather API, plus x and y values that only
 * setters or a Parcel fill in.
 */
public class RadarImageModel implements Parcelable, Serializable {

    /**
     * Changing this value makes instances serialized under the old value impossible to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Interface that must be implemented and provided as a public CREATOR field that generates
     * instances of your Parcelable class from a Parcel.
     */
    public static final Parcelable.Creator<RadarImageModel> CREATOR = new Parcelable.Creator<RadarImageModel>() {
        @Override
        public RadarImageModel createFromParcel(Parcel in) {
            return new RadarImageModel(in);
        }

        @Override
        public RadarImageModel[] newArray(int size) {
            return new RadarImageModel[size];
        }
    };

    private String mRadarDate;

    private String mURL = "";

    private String mX;
    private String mY;

    /**
     * Construct a RadarImage data model
     * 
     * @param in The Parcel object that is instantiated in your Parcelable.Creator implementation
     */
    public RadarImageModel(Parcel in) {
        // The read order must match writeToParcel exactly (date, URL, x, y). Reordering only one
        // side shifts every field into the wrong slot.
        mRadarDate = in.readString();
        mURL = in.readString();
        mX = in.readString();
        mY = in.readString();
    }

    /**
     * Construct a RadarImage data model from a {@link JSONObject}
     * 
     * @param obj JSONObject containing data from the Weather API
     */
    public RadarImageModel(JSONObject obj) {
        // optString gives an empty string rather than null for a missing key. mX and mY stay null
        // when built this way.
        mRadarDate = obj.optString("RadarDate");
        mURL = obj.optString("URL");
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled
     * representation
     * 
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the radarDate attribute of the RadarImage object
     * 
     * @return The radarDate value
     */
    public String getRadarDate() {
        return mRadarDate;
    }

    /**
     * Get the uRL attribute of the RadarImage object
     * 
     * @return The uRL value
     */
    public String getURL() {
        return mURL;
    }

    /**
     * @return the x
     */
    public String getX() {
        return mX;
    }

    /**
     * @return the y
     */
    public String getY() {
        return mY;
    }

    /**
     * Set the radarDate attribute of the RadarImage object
     * 
     * @param radarDate The new radarDate value
     */
    public void setRadarDate(String radarDate) {
        this.mRadarDate = radarDate;
    }

    /**
     * Set the uRL attribute of the RadarImage object
     * 
     * @param URL The new URL value
     */
    public void setURL(String URL) {
        this.mURL = URL;
    }

    /**
     * Set the x attribute of the RadarImage object
     * 
     * @param x The new x value
     */
    public void setX(String x) {
        mX = x;
    }

    /**
     * @param y the y to set
     */
    public void setY(String y) {
        mY = y;
    }

    /**
     * Flatten this object in to a Parcel
     * 
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor's read order.
        dest.writeString(mRadarDate);
        dest.writeString(mURL);
        dest.writeString(mX);
        dest.writeString(mY);
    }
}
