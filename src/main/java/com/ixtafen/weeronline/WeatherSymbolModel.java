package com.ixtafen.weeronline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * WeatherSymbolModel holds a weather symbol's code, URL and description.
 */
public class WeatherSymbolModel implements Parcelable, Serializable {
    /**
     * Keeps serialized instances compatible while the field set stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel() writes them.
     */
    public static final Parcelable.Creator<WeatherSymbolModel> CREATOR = new Parcelable.Creator<WeatherSymbolModel>() {
        public WeatherSymbolModel createFromParcel(Parcel in) {
            return new WeatherSymbolModel(in);
        }

        public WeatherSymbolModel[] newArray(int size) {
            return new WeatherSymbolModel[size];
        }
    };

    private String mWeatherSymbolCode;
    private String mURL;
    private String mDescription;

    /**
     * Instantiates a new weather symbol model.
     * 
     * @param json
     *            the json
     */
    public WeatherSymbolModel(JSONObject json) {
        // optString() returns an empty string for a missing key, so these fields are not null
        // after JSON construction.
        mWeatherSymbolCode = json.optString("WeatherSymbolCode");
        mURL = json.optString("URL");
        mDescription = json.optString("Description");
    }

    /**
     * Instantiates a new weather symbol model.
     * 
     * @param parcel
     *            the parcel
     */
    public WeatherSymbolModel(Parcel parcel) {
        // The read order must match the write order in writeToParcel(): code, URL, description.
        mWeatherSymbolCode = parcel.readString();
        mURL = parcel.readString();
        mDescription = parcel.readString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Gets the url.
     * 
     * @return the url
     */
    public String getURL() {
        return mURL;
    }

    /**
     * Gets the weather symbol code.
     * 
     * @return the weather symbol code
     */
    public String getWeatherSymbolCode() {
        return mWeatherSymbolCode;
    }

    /**
     * Sets the description.
     * 
     * @param description
     *            the new description
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Sets the url.
     * 
     * @param url
     *            the new url
     */
    public void setURL(String url) {
        this.mURL = url;
    }

    /**
     * Sets the weather symbol code.
     * 
     * @param weatherSymbolCode
     *            the new weather symbol code
     */
    public void setWeatherSymbolCode(String weatherSymbolCode) {
        this.mWeatherSymbolCode = weatherSymbolCode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor. writeString() also accepts null
        // fields set through the setters.
        out.writeString(mWeatherSymbolCode);
        out.writeString(mURL);
        out.writeString(mDescription);
    }

}
