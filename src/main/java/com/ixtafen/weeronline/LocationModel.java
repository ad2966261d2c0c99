/*
 * Represents one location: city, country and continent names and IDs, plus descriptive fields
 * (URL, date, summary, text, title). It also holds a distance, a preferred flag, x and y positions
 * and an optional list of radar images. Instances come from several constructors, a JSON object or
 * a Parcel. Equality and hash code depend on the city ID alone, so lists and sets treat two models
 * of the same city as one item. The suggestion adapter relies on this when it removes excluded
 * cities. toString yields the display text shown in lists.
 */
package com.ixtafen.weeronline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.ixtafen.weeronline.forecast.RadarImageModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class LocationModel implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * String fields start as "", which is what they keep when a constructor does not assign them.
     */
    protected String mGeoAreaID = "";
    protected String mCityID = "";
    protected String mCityName = "";
    protected String mCountryID = "";
    protected String mCountryName = "";
    protected String mContinentName = "";
    protected String mDistance = "";
    protected String mURL = "";
    protected String mDate = "";
    protected String mSummary = "";
    protected String mText = "";
    protected String mTitle = "";
    protected boolean mPreferred = false;
    /**
     * Set only by the int constructor and setID; every other constructor leaves it 0.
     */
    protected int _id = 0;
    protected int mXPos = 0;
    protected int mYPos = 0;
    /**
     * Stays null until setRadarImages is called; no constructor fills it.
     */
    protected ArrayList<RadarImageModel> mRadarImages;

    /**
     * Assigns the same values the field initializers already give.
     */
    public LocationModel() {
        _id = 0;
        mGeoAreaID = "";
        mCityID = "";
        mCityName = "";
        mCountryID = "";
        mCountryName = "";
        mContinentName = "";
        mDistance = "";
        mURL = "";
        mDate = "";
        mSummary = "";
        mText = "";
        mTitle = "";
        mPreferred = false;
        mXPos = 0;
        mYPos = 0;
    }

    /**
     * Geo area and continent stay empty; the preferred flag and positions are reset to false and
     * 0.
     */
    public LocationModel(int id, String cityGUID, String cityName, String countryGUID, String countryName) {
        _id = id;
        mGeoAreaID = "";
        mCityID = cityGUID;
        mCityName = cityName;
        mCountryID = countryGUID;
        mCountryName = countryName;
        mContinentName = "";
        mDistance = "";
        mURL = "";
        mDate = "";
        mSummary = "";
        mText = "";
        mTitle = "";
        mPreferred = false;
        mXPos = 0;
        mYPos = 0;
    }
    
    /**
     * Reads eleven fields in writeToParcel's order. Distance, ID, preferred flag, positions and
     * radar images are not carried and keep their initial values ("", 0, false, null).
     */
    public LocationModel(Parcel in) {
        mGeoAreaID = in.readString();
        mCityID = in.readString();
        mCityName = in.readString();
        mCountryID = in.readString();
        mCountryName = in.readString();
        mContinentName = in.readString();
        mText = in.readString();
        mTitle = in.readString();
        mURL = in.readString();
        mSummary = in.readString();
        mDate = in.readString();
    }

    /**
     * Leaves ID, preferred flag and positions at their initial 0 and false.
     */
    public LocationModel(String cityGUID, String cityName, String countryGUID, String countryName, String continentName) {
        mGeoAreaID = "";
        mCityID = cityGUID;
        mCityName = cityName;
        mCountryID = countryGUID;
        mCountryName = countryName;
        mContinentName = continentName;
        mDistance = "";
        mURL = "";
        mDate = "";
        mSummary = "";
        mText = "";
        mTitle = "";
    }

    /**
     * optString without a default returns "" for an absent key. City and country IDs are not read
     * here, so they stay "" unless set afterwards.
     */
    public LocationModel(JSONObject json) {
        mGeoAreaID = json.optString("GeoAreaID");
        mContinentName = json.optString("ContinentName");
        mCountryName = json.optString("CountryName");
        mCityName = json.optString("CityName");
        mDistance = json.optString("DistanceKM");
        mURL = json.optString("Url");
        mDate = json.optString("Date");
        mSummary = json.optString("Summary");
        mText = json.optString("Text");
        mTitle = json.optString("Title");
    }

    public int getXPos() {
        return mXPos;
    }

    public void setXPos(int xPos) {
        this.mXPos = xPos;
    }

    public int getYPos() {
        return mYPos;
    }

    public void setYPos(int yPos) {
        this.mYPos = yPos;
    }

    public boolean isPreferred() {
        return mPreferred;
    }

    /**
     * IntermissionActivity sets this to true before it saves the chosen location.
     */
    public void setPreferred(boolean isPreferred) {
        this.mPreferred = isPreferred;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        LocationModel cityModel;
        boolean returnVal = false;

        // A null argument gives false. Otherwise only the city IDs are compared, so two models
        // with different names but the same city ID are equal.
        cityModel = (LocationModel) object;
        if (cityModel != null) {
            returnVal = this.mCityID.equals(cityModel.getCityID());
        }

        return returnVal;
    }

    public String getCityID() {
        return mCityID;
    }

    public String getCityName() {
        return mCityName;
    }

    public String getContinentName() {
        return mContinentName;
    }

    public String getCountryID() {
        return mCountryID;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String getDate() {
        return mDate;
    }

    public String getDistance() {
        return mDistance;
    }

    public String getGeoAreaID() {
        return mGeoAreaID;
    }

    public int getID() {
        return _id;
    }

    /**
     * Returns the stored list itself, or null if none was set.
     */
    public ArrayList<RadarImageModel> getRadarImages() {
        return mRadarImages;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getURL() {
        return mURL;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal models fall into the same hash
        // bucket.
        return mCityID.hashCode();
    }

    public void setCityID(String cityID) {
        this.mCityID = cityID;
    }

    public void setCityName(String cityName) {
        this.mCityName = cityName;
    }

    public void setContinentName(String continentName) {
        this.mContinentName = continentName;
    }

    public void setCountryID(String countryID) {
        this.mCountryID = countryID;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public void setDistance(String distance) {
        this.mDistance = distance;
    }

    public void setGeoAreaID(String geoAreaID) {
        this.mGeoAreaID = geoAreaID;
    }

    public void setID(int id) {
        _id = id;
    }

    /**
     * Keeps the given list reference.
     */
    public void setRadarImages(ArrayList<RadarImageModel> radarImages) {
        this.mRadarImages = radarImages;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setURL(String uRL) {
        this.mURL = uRL;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows this text, formatted as "CityName, CountryName" with each part
        // trimmed. HTML entities are decoded, so "&amp;" appears as "&".
        String value = mCityName.trim() + ", " + mCountryName.trim();
        return Html.fromHtml(value).toString();
    }
    
    /**
     * Any field added here must be read at the same position in the Parcel constructor, or every
     * later value shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGeoAreaID);
        dest.writeString(mCityID);
        dest.writeString(mCityName);
        dest.writeString(mCountryID);
        dest.writeString(mCountryName);
        dest.writeString(mContinentName);
        dest.writeString(mText);
        dest.writeString(mTitle);
        dest.writeString(mURL);
        dest.writeString(mSummary);
        dest.writeString(mDate);
    }

    /**
     * Android calls this creator to rebuild LocationModel objects, as when IntermissionActivity
     * reads the chosen location from its intent extras.
     */
    public static final Parcelable.Creator<LocationModel> CREATOR = new Parcelable.Creator<LocationModel>() {
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };
}
