/*
 * Holds one plot location from the API, with its ID, name and X/Y position all kept as strings,
 * plus a list of SmallDayModel days. It can travel as a Parcel or through Java serialization. The
 * JSON constructor fills only the four strings, using optString, so a missing key gives an empty
 * string instead of an exception. Days stay empty until setDays is called. CREATOR rebuilds an
 * instance through the Parcel constructor from what writeToParcel wrote.
 */
package com.ixtafen.weeronline.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtafen.weeronline.SmallDayModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class PlotLocationModel implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;
    private String mPlotLocationID;
    private String mLocationName;
    private String mPosX;
    private String mPosY;
    /**
     * Initialized here so that the Parcel constructor has an existing list for readTypedList to
     * fill.
     */
    private ArrayList<SmallDayModel> days = new ArrayList<SmallDayModel>();

    public PlotLocationModel(JSONObject json) {
        this.mPlotLocationID = json.optString("PlotlocationID");
        this.mLocationName = json.optString("locationName");
        this.mPosX = json.optString("PosX");
        this.mPosY = json.optString("PosY");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every value after the change.
     */
    public PlotLocationModel(Parcel in) {
        this.mPlotLocationID = in.readString();
        this.mLocationName = in.readString();
        this.mPosX = in.readString();
        this.mPosY = in.readString();
        in.readTypedList(days, SmallDayModel.CREATOR);
    }

    public static final Parcelable.Creator<PlotLocationModel>
    CREATOR = new Parcelable.Creator<PlotLocationModel>() {

        public PlotLocationModel createFromParcel(Parcel in) {
            return new PlotLocationModel(in);
        }

        public PlotLocationModel[] newArray(int size) {
            return new PlotLocationModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<SmallDayModel> getDays() {
        return days;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public String getPlotLocationID() {
        return mPlotLocationID;
    }

    public String getPosX() {
        return mPosX;
    }

    public String getPosY() {
        return mPosY;
    }

    public void setDays(ArrayList<SmallDayModel> days) {
        this.days = days;
    }

    public void setLocationName(String locationName) {
        this.mLocationName = locationName;
    }

    public void setPlotLocationID(String plotLocationID) {
        this.mPlotLocationID = plotLocationID;
    }

    public void setPosX(String posX) {
        this.mPosX = posX;
    }

    public void setPosY(String posY) {
        this.mPosY = posY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mPlotLocationID);
        dest.writeString(this.mLocationName);
        dest.writeString(this.mPosX);
        dest.writeString(this.mPosY);
        // Days are written as a typed list: each SmallDayModel writes itself and is read back
        // through SmallDayModel.CREATOR.
        dest.writeTypedList(days);
    }
}
