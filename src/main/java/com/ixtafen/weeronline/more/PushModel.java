/*
 * Holds one push alarm subscription: a city id and name, a condition type key and label, a token,
 * an active flag and a numeric id. It can be built empty, from a push JSON item, or from a Parcel
 * so it can travel in Intent extras. writeToParcel and the private Parcel constructor must keep
 * the same field order. Setters return the same object for chaining, and equality compares the
 * toString text, which includes all seven fields.
 */
package com.ixtafen.weeronline.more;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PushModel implements Parcelable {

    //Parcelable setup
    public static final Parcelable.Creator<PushModel> CREATOR = new Parcelable.Creator<PushModel>() {

	@Override
	public PushModel createFromParcel(Parcel in) {
	    return new PushModel(in);
	}

	@Override
	public PushModel[] newArray(int size) {
	    return new PushModel[size];
	}
    };

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
	out.writeString(this.cityId);
	out.writeString(this.cityName);
	out.writeString(this.type);
        out.writeString(this.typeName);
	out.writeString(this.token);
	// The flag goes out as a one-element boolean array, so the reader must read it into an array
	// of length 1.
	out.writeBooleanArray(new boolean[]{this.active});
	out.writeInt(this.id);
    }

    public PushModel() {}

    /**
     * Reached only through CREATOR; it reads in exactly the order writeToParcel wrote: cityId,
     * cityName, type, typeName, token, active, id.
     */
    private PushModel(Parcel in) {
	this.cityId = in.readString();
	this.cityName = in.readString();
	this.type = in.readString();
        this.typeName = in.readString();
	this.token = in.readString();

	boolean[] boolParcel = new boolean[1];
	in.readBooleanArray(boolParcel);
	this.active = boolParcel[0];

	this.id = in.readInt();
    }

    /**
     * Builds a model from a push item, whose "app_section" has the form "cityId/type".
     */
    public PushModel(JSONObject object) throws Exception {
        String section = object.optString("app_section", "");
        // For example, "12/sunpower" gives city id "12" and type "sunpower". Both "12" and "12/"
        // split to one part, because split drops trailing empty strings, and so they throw.
        // cityName, typeName and token keep their empty defaults.
        String[] sections = section.split("/");
        if (sections.length != 2) {
            throw new Exception("Invalid section in push response: " + section);
        }
        this.setCityId(sections[0]);
        this.setType(sections[1]);

        // status matches "active" in any case, so "ACTIVE" counts; a missing status gives false
        // and a missing id gives 0.
        this.setActive(object.optString("status", "").equalsIgnoreCase("active"));
        this.setId(object.optInt("id", 0));
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * The fields default to empty strings, which PushDetailActivity compares with equals("") to
     * tell which values are unset.
     */
    private String cityId = "";
    private String cityName = "";
    private String type = "";
    private String typeName = "";
    private boolean active = false;
    private int id = 0;
    private String token = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PushModel)) {
            return false;
        }
        PushModel other = (PushModel) o;
        // Two models are equal only when every field in toString matches, so the same city and
        // type with a different id or token are not equal; PushModelHelper's list removal relies
        // on this.
        return other.toString().equals(this.toString());
    }

    @Override
    public String toString() {
        return "cityId: " + this.cityId + ", cityName: " + this.cityName + ", type: " + this.type + ", typeName: " + this.typeName +
               ", token: " + this.token + ", id: " + this.id + ", active: " + this.active;
    }

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * @param i the id to set
     */
    public PushModel setId(int i) {
        this.id = i;
        return this;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return this.token;
    }

    /**
     * @param t the token to set
     */
    public PushModel setToken(String t) {
        this.token = t;
        return this;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public PushModel setActive(boolean active) {
        this.active = active;
        return this;
    }

    /**
     * @return the cityName
     */
    public String getCityName() {
	return cityName;
    }

    /**
     * @param cityName the cityName to set
     */
    public PushModel setCityName(String cityName) {
	this.cityName = cityName;
        return this;
    }

    /**
     * @return the cityId
     */
    public String getCityId() {
	return cityId;
    }

    /**
     * @param cityId the cityId to set
     */
    public PushModel setCityId(String cityId) {
	this.cityId = cityId;
        return this;
    }

    /**
     * @return the type
     */
    public String getType() {
	return type;
    }

    /**
     * @param type the type to set
     */
    public PushModel setType(String type) {
	this.type = type;
        return this;
    }
}
