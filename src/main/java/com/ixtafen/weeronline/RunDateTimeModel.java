/*
 * Holds the two run timestamps, most recent and expected next, as "yyyy-MM-dd HH:mm:ss" strings
 * read from JSON or from a Parcel. The millisecond getters turn these strings into epoch millis
 * each time they are called. Parcel writing and reading use the same fixed field order. The
 * correct helper shifts the hour of a timestamp by a "+HHMM" offset.
 */
package com.ixtafen.weeronline;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class RunDateTimeModel implements Parcelable
{
    /**
     * Empty defaults mean a null or missing JSON source gives "", which the long getters turn into
     * 0.
     */
    private String mMostRecentRunDateTime = "";
    private String mExpectedNextRunDateTime = "";

    /**
     * Reads in the same order writeToParcel writes; the two must stay in step.
     */
    public RunDateTimeModel(Parcel in) {
        mMostRecentRunDateTime = in.readString();
        mExpectedNextRunDateTime = in.readString();
    }

    /**
     * optString returns "" for absent keys, so a missing field also ends up empty.
     */
    public RunDateTimeModel(JSONObject json){
        if(json != null) {
            mMostRecentRunDateTime = json.optString("MostRecentRunDateTime");
            mExpectedNextRunDateTime = json.optString("ExpectedNextRunDateTime");
        }
    }

    public RunDateTimeModel(JSONObject json, String timeZoneOffset){
        if(json != null) {
            mMostRecentRunDateTime = correct(json.optString("MostRecentRunDateTime"), "");
            mExpectedNextRunDateTime = correct(json.optString("ExpectedNextRunDateTime"), "");
        }
    }
    
    /**
     * Shifts only the hour, by whole hours. Example: offset "+0100" splits into "0100", which
     * parses to 100, and 100/100 = 1. Then "2013-02-20 13:55:00" becomes "2013-02-20 14:55:00",
     * and an hour of 23 wraps to "00" with the date left as it was. An empty offset, one with no
     * '+', or a dateTime without a space is returned unchanged.
     */
    private String correct(String dateTime, String timeZoneOffset){
    	if(!timeZoneOffset.equals("")){
    		String[] offsetArray = timeZoneOffset.split("\\+");
    		if(offsetArray.length > 1){
    			String cleanOffset = trimLeadingZeros(offsetArray[1]);
    			int offset = Integer.parseInt(cleanOffset)/100;
    			String[] dateOffset = dateTime.split(" ");
    			if(dateOffset.length > 1){
    				//2013-02-20 13:55:00
    				//correct the offset time by adding the UTC time (example if is UTC +1 the TimeZoneOffset will be 0100)
    				String[] timeOffset = dateOffset[1].split("\\:");
    				int offsetNumber = Integer.parseInt(timeOffset[0]);
    				offsetNumber = offsetNumber + offset;
    				if( offsetNumber >= 24)
    					offsetNumber = offsetNumber - 24;
    				//27 to 03 or seven to 07
    				if(offsetNumber > 9)
    					timeOffset[0] = String.valueOf(offsetNumber);
    				else
    					timeOffset[0] = "0"+String.valueOf(offsetNumber);
    				dateTime = dateOffset[0] + " ";
    				for(String timeEl : timeOffset){
    					// This reference comparison matches only index 0, because that element is
    					// exactly the string object just stored there, so every other part is
    					// joined with ':'.
    					if(timeEl == timeOffset[0])
    						dateTime = dateTime + timeEl;
    					else
    						dateTime = dateTime + ":" + timeEl;
    				}
    			}
    		}
    	}
    	
    	return dateTime;
    }
    
    /**
     * Strips all but the last leading zero: "00100" gives "0100", "000" gives "0", "5" stays "5",
     * and "" stays "".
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
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(mMostRecentRunDateTime);
        p.writeString(mExpectedNextRunDateTime);
    }

    public static final Parcelable.Creator<RunDateTimeModel> CREATOR = new Parcelable.Creator<RunDateTimeModel>() {
        public RunDateTimeModel createFromParcel(Parcel in) {
            return new RunDateTimeModel(in);
        }

        public RunDateTimeModel[] newArray(int size) {
            return new RunDateTimeModel[size];
        }
    };
    
    public String getExpectedNextRunDateTime() {
        return mExpectedNextRunDateTime;
    }
    
    public String getMostRecentRunDateTime() {
        return mMostRecentRunDateTime;
    }
    
	/**
	 * Parses in the default time zone. An empty string or a parse failure returns 0, so callers
	 * cannot tell a missing time from one that failed to parse.
	 */
	private long stringDateToLong(String stringDate){
    	long longDate = 0;
    	if(!stringDate.equals("")){
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	Date date = new Date();
	    	try {
				date = format.parse(stringDate);
			} catch (ParseException e) {
				e.printStackTrace();
				return longDate;
			}
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTime(date);
	    	longDate = cal.getTimeInMillis();
    	}
    	return longDate;
    }
    
    public long getExpectedNextRunDateTimeLong() {
        return stringDateToLong(mExpectedNextRunDateTime);
    }
    
    
    public long getMostRecentRunDateTimeLong() {
        return stringDateToLong(mMostRecentRunDateTime);
    }

    public void setExpectedNextRunDateTime(String mExpectedNextRunDateTime) {
        this.mExpectedNextRunDateTime = mExpectedNextRunDateTime;
    }

    public void setMostRecentRunDateTime(String mMostRecentRunDateTime) {
        this.mMostRecentRunDateTime = mMostRecentRunDateTime;
    }
}
