/*
 * Builds the list of ImageMetaDataField objects from the "metafields" object of a server response,
 * one field per entry, ignoring the entry keys themselves. On a JSONException parsing stops and
 * the error is printed, keeping any fields already added; a missing "metafields" key leaves the
 * list empty.
 */
package com.ixtafen.weeronline.photofeature;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMetaDataModel {
	private ArrayList<ImageMetaDataField> mFields = new ArrayList<ImageMetaDataField>();
	
	private static final String METAFIELDS_PROPERTY = "metafields";
	
	public ImageMetaDataModel(JSONObject data){
        this();

		try{
            JSONObject fields = data.getJSONObject(METAFIELDS_PROPERTY);
            if(fields != null){
                for(Iterator iter = fields.keys(); iter.hasNext();)
                {
                    String key =(String) iter.next();
                    JSONObject imageMetaData = fields.getJSONObject(key);
                    mFields.add(new ImageMetaDataField(imageMetaData));
                }
            }
        }catch(JSONException e){
            System.out.println(e.toString());
		}
    }

    public ImageMetaDataModel() {
	}

	public ArrayList<ImageMetaDataField> getImageMetaDataFields() {
		// Returns the internal list itself, so changes made by the caller change this model.
		return mFields;
	}
}
