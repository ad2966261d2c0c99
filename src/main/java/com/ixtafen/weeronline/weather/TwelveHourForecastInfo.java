/*
 * Gathers the data for one location's twelve-hour page when it is constructed. The day list, keyed
 * by city ID, and a weather text model, keyed by country ID, are read from cache first; they are
 * fetched and saved only when missing and the device is connected. Gallery status, photo count and
 * filtered thumbnails are fetched only when connected. The fetch helpers return their results
 * directly, so the constructor waits for each call in turn. Parcelling carries only the day list
 * and the weather text.
 */
package com.ixtafen.weeronline.weather;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.StatusWrapper;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.photofeature.FlagImageHelper;
import com.ixtafen.weeronline.photofeature.PhotoModel;

import java.io.Serializable;
import java.util.ArrayList;

class TwelveHourForecastInfo implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;
	private ArrayList<DayModel> mWeatherDetails;
	private LocationModel mWeatherText;
	private StatusWrapper mStatus;
	/**
	 * Static, so each construction overwrites these file names for every instance. The fetch
	 * helpers read them, so they must be assigned before those helpers run, as the constructor
	 * does.
	 */
	private static String WEATHER_DETAILS_FILENAME;
	private static String WEATHER_TEXT_FILENAME;
	private ArrayList<PhotoModel> mPhotoModels;
	private int mGallerySize;
	
	TwelveHourForecastInfo(Context context, LocationModel model) {
		WEATHER_DETAILS_FILENAME = "weatherdetails12h_"+model.getCityID();
		ArrayList<DayModel> weatherModel = (ArrayList<DayModel>) AbstractActivity.loadArrayList(context, WEATHER_DETAILS_FILENAME);
		if (weatherModel == null) {
			setWeatherDetails(getWeatherDetails(context, model.getCityID()));
		} else {
			setWeatherDetails(weatherModel);
		}
		WEATHER_TEXT_FILENAME = "weathertext_"+model.getCountryID();
		LocationModel cachedText = (LocationModel) AbstractActivity.loadObject(context, WEATHER_TEXT_FILENAME);
		if (cachedText == null) {
			setWeatherText(getWeatherText(context,  model.getCountryID()));
		} else {
			// Cached text is shared by every city of a country, so this model's city ID and name
			// are written onto it, unless the model has no city ID.
			if (model.getCityID()!=null) {
				cachedText.setCityID(model.getCityID());
				cachedText.setCityName(model.getCityName());
			}
			setWeatherText(cachedText);
		}
		// The count is 0 when offline, when status is null or when thumbnails are disabled; photos
		// are fetched only for a positive count, so mPhotoModels stays null otherwise.
		mGallerySize = getGallerySize(context, model.getCityID());
		if (mGallerySize > 0) {
			mPhotoModels = getPhotoModels(context, model.getCityID());
		}
	}
	
	public static final Parcelable.Creator<TwelveHourForecastInfo> CREATOR = new Parcelable.Creator<TwelveHourForecastInfo>() {
        public TwelveHourForecastInfo createFromParcel(Parcel in) {
            return new TwelveHourForecastInfo(in);
        }

        public TwelveHourForecastInfo[] newArray(int size) {
            return new TwelveHourForecastInfo[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: the typed day list, then the weather text. Gallery
     * size, photos and status are not in the parcel, so an instance built here has size 0 and null
     * photos and status.
     */
    TwelveHourForecastInfo(Parcel in) {
        mWeatherDetails = new ArrayList<DayModel>();
        in.readTypedList(mWeatherDetails, DayModel.CREATOR);
        mWeatherText = in.readParcelable(LocationModel.class.getClassLoader());
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mWeatherDetails);
		dest.writeParcelable(mWeatherText, flags);
	}
	
	ArrayList<DayModel> getWeatherDetails() {
		return mWeatherDetails;
	}

	LocationModel getWeatherText() {
		return mWeatherText;
	}
	
	void setWeatherDetails(ArrayList<DayModel> weatherDetails) {
		mWeatherDetails = weatherDetails;
	}
	void setWeatherText(LocationModel weatherText) {
		mWeatherText = weatherText;
	}

	public int getGallerySize() {
		return mGallerySize;
	}
	public StatusWrapper getStatus() {
		return mStatus;
	}

	/**
	 * Returns null when offline, which leaves the day list null; when connected, whatever the API
	 * returns is saved under WEATHER_DETAILS_FILENAME.
	 */
	private ArrayList<DayModel> getWeatherDetails(Context context, String cityID) {
		ArrayList<DayModel> wDetails = null;
		if (AppStatus.getInstance(context).isConnected()) {
			wDetails = new ArrayList<DayModel>();
			wDetails = APIHelper.getWeatherDetails(context, AbstractActivity.sFormat, cityID, "1D", "0", "13");
			AbstractActivity.saveArrayList(context, wDetails, WEATHER_DETAILS_FILENAME);
		}
		return wDetails;
	}

	private LocationModel getWeatherText(Context context, String geoID) {
		LocationModel wText = null;
		if (AppStatus.getInstance(context).isConnected()) {
			wText = new LocationModel();
			wText = APIHelper.getWeatherText(context, AbstractActivity.sFormat, geoID, "0");
			AbstractActivity.saveObject(context, wText, WEATHER_TEXT_FILENAME);
		}
		return wText;
	}	
	
	/**
	 * Also stores the fetched status in mStatus; the photo count is requested with the device
	 * language, and only when thumbnails are enabled.
	 */
	private int getGallerySize(Context context, String cityID) {
		int gallerySize = 0;
		if (AppStatus.getInstance(context).isConnected()) {
			mStatus = APIHelper.getGalleryStatus(context, AbstractActivity.sFormat, cityID);
			if (mStatus!= null ) {
				if (mStatus.isThumbnailsEnabled()) {
					
					String locale = context.getResources().getConfiguration().locale.getLanguage();
					gallerySize = APIHelper.getNumberImageByGeoID(context, locale, AbstractActivity.sFormat, cityID);
				}
			}
		}
		return gallerySize;
	}
	
	/**
	 * Returns an empty list rather than null when offline or when the API returns null. Photos
	 * whose ID is in the flagged set are dropped, so the list can be shorter than mGallerySize.
	 */
	private ArrayList<PhotoModel> getPhotoModels(Context context, String cityID) {
		ArrayList<PhotoModel> photoModels = new ArrayList<PhotoModel>();
		ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
		if (AppStatus.getInstance(context).isConnected()) {
			photos = APIHelper.getThumbnailsByGeoID(context, context.getResources().getConfiguration().locale.getLanguage(), AbstractActivity.sFormat, cityID, 320, 480, 20, 0);
			if (photos != null) {
				// skip images the user has flagged
				for (PhotoModel photoModel : photos) {
					if (!FlagImageHelper.getFlaggedImages(context).contains(photoModel.getmImageID())) {
						photoModels.add(photoModel);
					}
				}
			} 
		}
		return photoModels;
	}

	public ArrayList<PhotoModel> getmPhotoModels() {
		return mPhotoModels;
	}
	
}
