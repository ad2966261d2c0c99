/*
 * Holds one metadata field that an uploaded photo carries, built from a server JSON object or
 * rebuilt from a Parcel. The JSON constructor reads six keys, turning the "Mandatory" and
 * "Visible" strings into booleans, and then delegates to the plain constructor. The value the user
 * enters is not part of the JSON; it is set afterwards through setKeyValue and is carried through
 * parcelling. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.ixtafen.weeronline.photofeature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMetaDataField implements Serializable, Parcelable {
    private static final long serialVersionUID = 7526171105622776137L;

    // JSON response keys
    private static final String PROPERTY_ID = "FieldId";
    private static final String PROPERTY_KEY_NAME = "FieldName";
    private static final String PROPERTY_MANDATORY = "Mandatory";
    private static final String PROPERTY_VISIBLE = "Visible";
    private static final String PROPERTY_LABEL = "FieldLabel";
    private static final String PROPERTY_FIELD_TYPE = "FieldType";

    // Device info
    public static final String PROPERTY_DEVICE_OS = "client_device_os";
    public static final String PROPERTY_DEVICE_TYPE = "client_device_type";

    // Predefined fields
    public static final String TITLE_ID = "2";
    public static final String DESCRIPTION_ID = "1";
    public static final String USER_ID = "5";

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<ImageMetaDataField> CREATOR
            = new Parcelable.Creator<ImageMetaDataField>() {
        public ImageMetaDataField createFromParcel(Parcel in) {
            return new ImageMetaDataField(in);
        }

        public ImageMetaDataField[] newArray(int size) {
            return new ImageMetaDataField[size];
        }
    };
	
	private int mMetaFieldId;
    private String mKeyName;
    private boolean mMandatory;
    private boolean mVisible;
    /**
     * Null until setKeyValue is called; every constructor except the Parcel one leaves it unset.
     */
    private String mKeyValue;
    private String mLabel;
    private String mFieldType;

    /**
     * Any missing key throws JSONException. Only a value of "1" (case-insensitive) means true, so
     * "1" gives true while "0", "true" or "yes" give false.
     */
    public ImageMetaDataField(JSONObject data) throws JSONException {
        this(data.getInt(PROPERTY_ID),
                data.getString(PROPERTY_KEY_NAME),
                Boolean.valueOf(data.getString(PROPERTY_MANDATORY).equalsIgnoreCase("1")),
                Boolean.valueOf(data.getString(PROPERTY_VISIBLE).equalsIgnoreCase("1")),
                data.getString(PROPERTY_FIELD_TYPE),
                data.getString(PROPERTY_LABEL));
    }

    /**
     * Note the parameter order, fieldType before label.
     */
    public ImageMetaDataField(int metaFieldId, String keyName, boolean mandatory,
                              boolean visible, String fieldType, String label){
		mMetaFieldId = metaFieldId;
		mKeyName = keyName;
		mMandatory = mandatory;
		mVisible = visible;
		mFieldType = fieldType;
		mLabel = label;
	}
	
	public int getMetaFieldId(){
		return mMetaFieldId;
	}
	
	public String getKeyName(){
		return mKeyName;
	}
	
	public boolean isMandatory(){
		return mMandatory;
	}
	
	public boolean isVisible(){
		return mVisible;
	}
	
	public String getKeyValue(){
		return mKeyValue;
	}
	
	public void setKeyValue(String value){
		mKeyValue = value;
	}


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMetaFieldId);
        dest.writeString(mKeyName);
        // The two flags travel as one boolean array of length 2; the reader must pass an array of
        // the same length.
        dest.writeBooleanArray(new boolean[]{mMandatory, mVisible});
        dest.writeString(mFieldType);
        dest.writeString(mLabel);
        // mKeyValue may be null here; writeString and readString carry null through.
        dest.writeString(mKeyValue);

    }

    /**
     * Reads in exactly the order writeToParcel writes: int, string, boolean pair, then three
     * strings.
     */
    public ImageMetaDataField(Parcel in) {
        mMetaFieldId = in.readInt();
        mKeyName = in.readString();
        boolean[] tempArray = new boolean[2];
        in.readBooleanArray(tempArray);
        mMandatory = tempArray[0];
        mVisible = tempArray[1];
        mFieldType = in.readString();
        mLabel = in.readString();
        mKeyValue = in.readString();
    }
}
