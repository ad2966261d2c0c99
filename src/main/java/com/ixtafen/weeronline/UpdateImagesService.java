/*
 * Runs on an IntentService worker thread to download two sets of symbol images, the UV-index ones
 * and then the weather-score ones, and store each image's bytes together with its code and
 * description in WeerOnlineDataStorage. The incoming intent's contents are ignored.
 */
package com.ixtafen.weeronline;

import android.app.IntentService;
import android.content.Intent;

import com.ixtafen.weeronline.network.APIHelper;

import java.util.ArrayList;

public class UpdateImagesService extends IntentService{
	
	
    /**
     * IntentService is created by the system through this no-argument constructor; the name labels
     * its worker thread.
     */
    public UpdateImagesService() {
        super("UpdateImagesService");
    }

    public UpdateImagesService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent i){

    	ArrayList<WeatherSymbolModel> symbols = APIHelper.getUVIndexSymbols(this, "json");
    	for(WeatherSymbolModel symbol: symbols){
    		//Download
    		byte[] bmp = APIHelper.getBytesFromImageURL(this, symbol.getURL());
    		// A null result from the download skips only that symbol; the loop moves on to the
    		// rest.
    		if(bmp != null){
    			//Store Directly
    			WeerOnlineDataStorage.getInstance(this).insertSymbol(symbol.getWeatherSymbolCode(), symbol.getDescription(), bmp);
    		}
    	}
    	ArrayList<WeatherSymbolModel> weatherScoreSymbols = APIHelper.getWeatherScoreSymbols(this, "json");
    	for(WeatherSymbolModel symbol: weatherScoreSymbols){
    		//Download
    		byte[] bmp = APIHelper.getBytesFromImageURL(this, symbol.getURL());
    		if(bmp != null){
    			//Store Directly
    			WeerOnlineDataStorage.getInstance(this).insertSymbol(symbol.getWeatherSymbolCode(), symbol.getDescription(), bmp);
    		}
    	}
    }

}
