/*
 * Parses push-service JSON responses into active PushModel items and converts between JSONObject
 * and String-to-Long maps. getActivePushItems first checks the top-level "status" flag through
 * isValidPushResponse, then parses the same string again to read its "content" array. Parse
 * failures go to onError, which logs under the "WEERONLINE" tag, so callers get false or a partial
 * or empty list instead of an exception. toMap and toJSON are separate from the push path and let
 * their exceptions propagate.
 */
package com.ixtafen.weeronline.network;

import android.util.Log;

import com.ixtafen.weeronline.more.PushModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides some helper functionality to deal with JSONObjects.
 * <p/>
 * The most common functionality is converting a HashMap to JSON and vice versa.
 */
public class JsonHelper {

    // Helper functions
    public static boolean isValidPushResponse(String data) {
        boolean status = false;
        try {
            JSONObject json = new JSONObject(data);
            // A missing "status" key counts as an invalid response (default false).
            status = json.optBoolean("status", false);
        } catch (JSONException e) {
            status = false;
            onError(e);
        }
        return status;
    }

    public static void onError(Exception e) {
        Log.e("WEERONLINE", e.getMessage());
    }

    /**
     * Returns an empty list when the status check fails, and whatever was collected so far if the
     * "content" array cannot be read.
     */
    public static ArrayList<PushModel> getActivePushItems(String data) {
        ArrayList<PushModel> items = new ArrayList<PushModel>();
        boolean valid = isValidPushResponse(data);

        try {
            if(valid) {
                JSONObject json = new JSONObject(data);
                JSONArray contentArray = json.getJSONArray("content");
                JSONObject contentObject = null;
                PushModel model = null;
                for(int i = 0; i < contentArray.length(); i++) {
                    contentObject = contentArray.getJSONObject(i);
                    // Each entry has its own try, so one malformed entry is logged and skipped
                    // while later entries are still read.
                    try {
                        model = new PushModel(contentObject);
                        // Items that parse but are not active are dropped.
                        if(model.isActive()) {
                            items.add(model);
                        }
                    } catch (Exception e) {
                        JsonHelper.onError(e);
                    }
                }
            }
        } catch (JSONException e) {
            onError(e);
        }

        return items;
    }

    /**
     * Each value is cast straight to Long, so a value of any other type, such as an Integer or a
     * String, throws ClassCastException instead of being converted.
     */
    public static HashMap<String, Long> toMap(JSONObject json) throws JSONException, ClassCastException  {
        HashMap<String, Long> map = new HashMap<String, Long>();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Long value = (Long)json.get(key);
            map.put(key, value);
        }
        return map;
    }

    public static JSONObject toJSON(HashMap<String, Long> map) throws JSONException {
        JSONObject json = new JSONObject();

        // Keys are written with toString and values keep their Long type.
        for (Object key : map.keySet())
            json.put(key.toString(), map.get(key));

        return json;
    }
}
