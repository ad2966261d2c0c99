/*
 * Holds one short forecast entry, made of an offset, a date, a symbol code, temperature and
 * precipitation values, all kept as strings. It can be built from JSON through init, or restored
 * from a Parcel or Java serialization. Parcel writing and reading follow the same six-field order,
 * and every field defaults to "".
 */
package com.ixtafen.weeronline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class SmallDayModel implements Parcelable, Serializable
{
	/**
	 * Fixed version for Java serialization; changing the fields without changing this can break
	 * reading previously serialized objects.
	 */
	private static final long serialVersionUID = 1L;
	
	private String offsetNumber = "";
    private String date = "";
    private String weatherSymbolCode = "";
    private String temperature = "";
    private String precipitation = "";
    private String precipitationClass = "";
    
//    	
//      "OffsetNumber": 0,
//      "Date": "2013-02-20 13:55:00",
//      "WeatherSymbolCode": "0",
//      "Temperature": 5.3,
//      "Precipitation": 0,
//      "PrecipitationClass": 0
    
    public SmallDayModel(JSONObject json){
        init(json, "");
    }
    
    public SmallDayModel(JSONObject json, String timeZoneOffset){
        init(json, timeZoneOffset);
    }

    /**
     * Expects a non-null json. optString turns absent keys into "", and numbers become text, e.g.
     * 5.3 becomes "5.3".
     */
    public void init(JSONObject json, String timeZoneOffset){
    	if(!timeZoneOffset.equals("")){
    	}
    	
        offsetNumber = json.optString("OffsetNumber");
        setDate(json.optString("Date"));
        // Takes the first key that is present and not JSON null, in the order WeatherSymbolCode,
        // WindSymbolID, WeatherDigitID; if none qualifies, the code keeps its earlier value.
        if(!json.isNull("WeatherSymbolCode")){
        	weatherSymbolCode = json.optString("WeatherSymbolCode");
        } else if(!json.isNull("WindSymbolID")){
        	weatherSymbolCode = json.optString("WindSymbolID");
        } else if(!json.isNull("WeatherDigitID")){
        	weatherSymbolCode = json.optString("WeatherDigitID");
        }
        temperature = json.optString("Temperature");
        precipitation = json.optString("Precipitation");
        precipitationClass = json.optString("PrecipitationClass");
        
    }
    
    /**
     * Keeps the last leading zero, like RunDateTimeModel.trimLeadingZeros: "00100" gives "0100",
     * and "000" gives "0".
     */
    public static String trimLeadingZeros(String value) {
		int lastLeadZeroIndex = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '0') {
				lastLeadZeroIndex = i;
			} else {
				break;
			}
		}
		return value.substring(lastLeadZeroIndex, value.length());
	}

    /**
     * Field order must match writeToParcel exactly.
     */
    public SmallDayModel(Parcel in) {
        offsetNumber = in.readString();
        date = in.readString();
        weatherSymbolCode = in.readString();
        temperature = in.readString();
        precipitation = in.readString();
        precipitationClass = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(offsetNumber);
        p.writeString(date);
        p.writeString(weatherSymbolCode);
        p.writeString(temperature);
        p.writeString(precipitation);
        p.writeString(precipitationClass);
    }

    public static final Parcelable.Creator<SmallDayModel> CREATOR = new Parcelable.Creator<SmallDayModel>() {
        public SmallDayModel createFromParcel(Parcel in) {
            return new SmallDayModel(in);
        }

        public SmallDayModel[] newArray(int size) {
            return new SmallDayModel[size];
        }
    };
    
    public String getDate() {
        return date;
    }
    
    public String getOffsetNumber() {
        return offsetNumber;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public String getPrecipitationClass() {
        return precipitationClass;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getWeatherSymbolCode() {
        return weatherSymbolCode;
    }
    
    public void setDate(String date) {
        this.date = date;
    }

    public void setOffsetNumber(String offsetNumber) {
        this.offsetNumber = offsetNumber;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public void setPrecipitationClass(String precipitationClass) {
        this.precipitationClass = precipitationClass;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setWeatherSymbolCode(String weatherSymbolCode) {
        this.weatherSymbolCode = weatherSymbolCode;
    }
}
