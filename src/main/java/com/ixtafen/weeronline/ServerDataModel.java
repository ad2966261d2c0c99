/*
 * Wraps the JSON payload of a server response. The constructor drops a leading "cached" marker,
 * parses the rest, and keeps only the object found under Weeronline.Data. If any step fails, the
 * error is logged and mData stays null, so callers must check getData() for null.
 */
package com.ixtafen.weeronline;

import android.util.Log;

import org.json.JSONObject;

public class ServerDataModel
{
    protected JSONObject mData;
    
    public ServerDataModel(String response){

        try {
        	String json = response;
        	if(json.startsWith("cached")){
        		json = json.substring("cached".length());
        	}
            // A missing Weeronline or Data key throws, and the catch below turns that into a null
            // mData.
            mData = (new JSONObject(json)).getJSONObject("Weeronline").getJSONObject("Data");
        } catch (Exception e) {
            Log.e("WEERONLINE", "ServerDataModel((JSONObject json)): " + e.getMessage());
        }
    }
    
    public JSONObject getData() {
        return mData;
    }

    public void setData(JSONObject mData) {
        this.mData = mData;
    }
}
