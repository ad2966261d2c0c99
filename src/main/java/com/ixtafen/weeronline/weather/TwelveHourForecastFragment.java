/*
 * Shows one location's twelve-hour forecast page. newInstance packs the location, a
 * TwelveHourForecastInfo and two arrow flags into arguments, onCreate unpacks them, and
 * onCreateView fills the header, the forecast view and the photo strip. The photo strip is driven
 * by two LoadGalleryStatus subclasses started with execute(): LoadThumbnails picks loadGallery,
 * which shows up to three thumbnails, or hideGallery, which shows a no-photos message; tapping a
 * thumbnail runs OpenFullScreenImage, which checks status again before opening the pager. Both
 * write their result into mStatus, which getStatus prefers over the status held in the info. The
 * host activity must implement WeatherListener; it gets the fourteen-day request and is handed to
 * the forecast view.
 */
package com.ixtafen.weeronline.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.squareup.picasso.Picasso;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.StatusWrapper;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.photofeature.LoadGalleryStatus;
import com.ixtafen.weeronline.photofeature.PhotoGalleryActivity;
import com.ixtafen.weeronline.photofeature.PhotoGalleryDetailImageActivity;
import com.ixtafen.weeronline.photofeature.PhotoModel;

import java.util.ArrayList;

public class TwelveHourForecastFragment extends Fragment  implements OnClickListener{
	private LocationModel mLocation;
	private boolean mLeftArrow;
	private boolean mRightArrow;
	/**
	 * Gallery status from the latest LoadThumbnails or OpenFullScreenImage result; it stays null
	 * until one finishes, and getStatus then falls back to mInfo.
	 */
	private StatusWrapper mStatus;

	private static final String TWELVE_HOUR_FORECAST = "twelve_hour_forecast";
	private static final String LEFT_ARROW = "left_arrow";
	private static final String RIGHT_ARROW = "right_arrow";
	private TwelveHourForecastView mTwelveHoursWeatherForecastView;
	private TextView cityView;
	private TextView countryView;
	private TwelveHourForecastInfo mInfo;
	private WeatherListener mListener;
	/**
	 * Text for the gallery_size badge, set by loadGallery to the photo count, or "99+" at 100 or
	 * more.
	 */
	private String mGallerySizeString = null;

	/**
	 * onCreate reads these arguments back under the same keys; the location uses the literal key
	 * "LOCATION" rather than a constant, so both places must change together.
	 */
	public static Fragment newInstance(LocationModel location, TwelveHourForecastInfo weatherPanelData, boolean leftArrow, boolean rightArrow) {
		TwelveHourForecastFragment fragment = new TwelveHourForecastFragment();
		Bundle args = new Bundle();
		args.putParcelable("LOCATION", location);
		args.putParcelable(TWELVE_HOUR_FORECAST, weatherPanelData);
		args.putBoolean(LEFT_ARROW, leftArrow);
		args.putBoolean(RIGHT_ARROW, rightArrow);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a readable message when the host does not implement
			// WeatherListener, because onClick and the forecast view both call the listener later.
			mListener = (WeatherListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName() + " must implement WeatherListener");
		}
	}

	@Override
	public void onClick(View v) {
		MeasurementHelper.logFlurry("Weer - 14 daagse");
		// Hands the location and the day list to the host, which opens the fourteen-day report.
		mListener.onFortnightReportSelected(mLocation, mInfo.getWeatherDetails());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mLocation = getArguments().getParcelable("LOCATION");

			mInfo = getArguments().getParcelable(TWELVE_HOUR_FORECAST);
			mLeftArrow = getArguments().getBoolean(LEFT_ARROW);
			mRightArrow = getArguments().getBoolean(RIGHT_ARROW);
		}
	}
	
	public StatusWrapper getStatus() {
		// Prefers the status from a finished gallery task; mInfo's status is the one fetched when
		// the info was built and may itself be null.
		return mStatus != null ? mStatus : mInfo.getStatus();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The forecast view exists only after onCreateView, so a visibility change that comes
		// earlier skips the banner; onStart also sets it up in that case.
		if (isVisibleToUser && mTwelveHoursWeatherForecastView != null) {
			mTwelveHoursWeatherForecastView.initBanner(getActivity(), mAdListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.twelve_hour_forecast_fragment, container, false);
		cityView = (TextView) layout.findViewById(R.id.city);
		countryView = (TextView) layout.findViewById(R.id.country);
		// Html.fromHtml decodes markup and entities in the stored names; the city text set here is
		// replaced a few lines down by the city name followed by the change label.
		cityView.setText(Html.fromHtml(mLocation.getCityName()).toString());
		countryView.setText(Html.fromHtml(mLocation.getCountryName()).toString());
		String cityname = Html.fromHtml(mLocation.getCityName()).toString() + " " + getString(R.string.change);
		cityView.setText(cityname);
		TextView cityLabel = (TextView) layout.findViewById(R.id.cityLabel);
		cityLabel.setText(getString(R.string.city_label) + " " + Html.fromHtml(mLocation.getCityName()).toString());
		View view = layout.findViewById(R.id.city_container);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 23 is the request code for picking a favorite location
				startActivityForResult(new Intent(getActivity(), FavoritesActivity.class), 23);
			}
		});

		ImageButton button_day_overview = (ImageButton) layout.findViewById(R.id.topbar_button);
		button_day_overview.setBackgroundResource(R.drawable.button_14_days);
		button_day_overview.setOnClickListener(this);


		ImageButton flipTo48Button = (ImageButton) layout.findViewById(R.id.button_flip_48);
		flipTo48Button.setVisibility(View.VISIBLE);
	
		flipTo48Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MeasurementHelper.logFlurry("Weer - 2 daagse");
				// Requests landscape only when it is not already requested. isForced is set on the
				// host first, so the host must be a TwelveHourForecastActivity, otherwise the cast
				// throws ClassCastException.
				if (getActivity().getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					((TwelveHourForecastActivity) getActivity()).isForced =true;
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});


		mTwelveHoursWeatherForecastView = (TwelveHourForecastView) layout.findViewById(R.id.weather_details_view);
		mTwelveHoursWeatherForecastView.setListener(mListener);
		mTwelveHoursWeatherForecastView.updateData(mInfo.getWeatherDetails(), mLeftArrow, mRightArrow);
		
		// Copies this location's city, country and continent onto the weather text model, so the
		// view shows this location's names even when the model came from the per-country cache.
		// Without a model the location itself is used, so mInfo always ends with a weather text
		// here.
		if (mInfo.getWeatherText() != null) {
			LocationModel locationModel = mInfo.getWeatherText();
			locationModel.setCityID(mLocation.getCityID());
			locationModel.setCityName(mLocation.getCityName());
			locationModel.setCountryID(mLocation.getCountryID());
			locationModel.setCountryName(mLocation.getCountryName());
			locationModel.setContinentName(mLocation.getContinentName());
			mInfo.setWeatherText(locationModel);
			mTwelveHoursWeatherForecastView.setWeatherText(mInfo.getWeatherText());
		} else {
			mTwelveHoursWeatherForecastView.setWeatherText(mLocation);
			mInfo.setWeatherText(mLocation);
		}
		String gallerySizeStr = "";
		// Gallery loading starts only when the info counted at least one photo, and
		// LoadThumbnails' result then chooses loadGallery or hideGallery; an empty city ID is
		// passed on as null.
		if (mInfo != null && mInfo.getGallerySize() > 0) {
			if (getActivity() != null) {
				if (mInfo.getWeatherText()!=null && mInfo.getWeatherText().getCityID().length() > 0) {
					new LoadThumbnails(getActivity(), mInfo.getWeatherText().getCityID()).execute();
				} else {
 				new LoadThumbnails(getActivity(), null).execute();
				}
			}
		} else {
			hideGallery();
		}
		// The badge starts empty and is filled by loadGallery only once thumbnails turn out to be
		// enabled.
		TextView gallerySizeTextView = ((TextView) mTwelveHoursWeatherForecastView.findViewById(R.id.gallery_size));
		gallerySizeTextView.setText(gallerySizeStr);

		// Tapping the badge opens the gallery with a one-element list that holds this location.
		gallerySizeTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
				ArrayList<LocationModel> points = new ArrayList<LocationModel>();
				points.add(mLocation);
				intent.putExtra("locationModel", points);
				startActivity(intent);
			}
		});
		
		return layout;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Sets up the banner only while the view's adv field is still null.
		if (mTwelveHoursWeatherForecastView.adv == null) {
			mTwelveHoursWeatherForecastView.initBanner(getActivity(), mAdListener);
		}
	}

	/**
	 * Swaps the photo strip for the noPhotos panel. When thumbnails are switched off, the message
	 * says thumbnails are unavailable; a null status or enabled thumbnails gives the no-photos
	 * text with the city name. The message still opens the gallery activity when tapped.
	 */
	private void hideGallery() {
		mTwelveHoursWeatherForecastView.findViewById(R.id.noPhotos).setVisibility(View.VISIBLE);
		

		if (getStatus()!=null && !getStatus().isThumbnailsEnabled()) {
			((TextView) mTwelveHoursWeatherForecastView.findViewById(R.id.noPhotosText)).setText(getString(R.string.no_thumbnails_available_message));
		} else {
			((TextView) mTwelveHoursWeatherForecastView.findViewById(R.id.noPhotosText)).setText(getString(R.string.no_photos, Html.fromHtml(mLocation.getCityName())));	
		}
		mTwelveHoursWeatherForecastView.findViewById(R.id.noPhotosText).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
				ArrayList<LocationModel> points = new ArrayList<LocationModel>();
				points.add(mLocation);
				intent.putExtra("locationModel", points);
				startActivity(intent);
			}
		});
		
		mTwelveHoursWeatherForecastView.findViewById(R.id.image_container).setVisibility(View.GONE);
		mTwelveHoursWeatherForecastView.findViewById(R.id.gallery_size).setVisibility(View.GONE);
	}
	/**
	 * position is 1-based as given by OnClickImplementation, and the pager wants a 0-based index,
	 * so the third thumbnail (position 3) opens index 2.
	 */
	private void startImagePagerActivity(int position, final ArrayList<PhotoModel> photoModels) {
		Intent intent = new Intent(getActivity(), PhotoGalleryDetailImageActivity.class);
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", photoModels);
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position - 1);

		ArrayList<LocationModel> locations = new ArrayList<LocationModel>();
		locations.add(mLocation);
		intent.putExtra(PhotoGalleryDetailImageActivity.LOCATION_KEY, locations);

		startActivity(intent);
	}
	/**
	 * Ad results are only logged and passed to BannersUtil with a "success" or "failed" tag.
	 */
	private AdListener mAdListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(int error) {
			Log.e("Ads", "Ad failed: " + error);
			BannersUtil.readLogd("failed", getActivity());		
		}
		@Override
		public void onAdLoaded() {
			Log.d("adverts", "banner is here " + System.currentTimeMillis());
			BannersUtil.readLogd("success", getActivity());
		}
	};
	/**
	 * Sets both height and width to 110% of the given width, so the thumbnail is square. The
	 * multiply comes first in integer math: 330 gives 363, and 99 gives 1089 / 10 = 108.
	 */
	private void setSize(int id, int width) {
		mTwelveHoursWeatherForecastView.findViewById(id).getLayoutParams().height = width * 11 / 10;
		mTwelveHoursWeatherForecastView.findViewById(id).getLayoutParams().width = width * 11 / 10;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Shows the thumbnail strip and the count badge, sizes the images to the container width, and
	 * loads the first one to three photos, each with a tap handler that opens it full screen.
	 */
	private void loadGallery() {
		mTwelveHoursWeatherForecastView.findViewById(R.id.image_container).setVisibility(View.VISIBLE);
		mTwelveHoursWeatherForecastView.findViewById(R.id.gallery_size).setVisibility(View.VISIBLE);
		mTwelveHoursWeatherForecastView.findViewById(R.id.noPhotos).setVisibility(View.GONE);
		
		// The badge keeps to two digits: a count of 150 shows "99+" and 42 shows "42".
		if (mInfo.getGallerySize() >= 100) {
			mGallerySizeString = "99+";
		} else {
			mGallerySizeString = String.valueOf(mInfo.getGallerySize());
		}
		((TextView) mTwelveHoursWeatherForecastView.findViewById(R.id.gallery_size)).setText(mGallerySizeString);
	
		final LinearLayout imageContainer = (LinearLayout) mTwelveHoursWeatherForecastView.findViewById(R.id.image_container);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		// The container's width is 0 until layout has run, so sizing waits for the first global
		// layout with a real width and then removes the listener so it runs once. Each of the
		// three images gets a third of the width left after six 5 dp margins: a 1080 px container
		// at density 3 (15 px margin) gives (1080 - 90) / 3 = 330 px.
		imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (imageContainer.getWidth() > 0) {
					int width = (imageContainer.getWidth() - 6 * margin) / 3;
					setSize(R.id.first_gallery_image, width);
					setSize(R.id.second_gallery_image, width);
					setSize(R.id.third_gallery_image, width);
					imageContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					imageContainer.requestLayout();
				}
			}
		});
		// Each image load has its own try block, so a missing entry (a null list, or fewer photos
		// than the count) only leaves that image empty. Positions 1 to 3 go to the click handlers.
		try {
			ImageView firstIV = (ImageView) mTwelveHoursWeatherForecastView.findViewById(R.id.first_gallery_image);
			Picasso.with(getActivity())
			.load(mInfo.getmPhotoModels().get(0).getmImageUrl())
			.into(firstIV);
			mTwelveHoursWeatherForecastView.findViewById(R.id.first_gallery_image).setOnClickListener(new OnClickImplementation(1, mInfo.getmPhotoModels()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A count of 1 hides the second and third images, and a count of 2 hides only the third.
		if (mInfo.getGallerySize() < 2) {
			mTwelveHoursWeatherForecastView.findViewById(R.id.second_gallery_image).setVisibility(View.GONE);
		} else {
			mTwelveHoursWeatherForecastView.findViewById(R.id.second_gallery_image).setVisibility(View.VISIBLE);
			try {
				ImageView secondIV = (ImageView) mTwelveHoursWeatherForecastView.findViewById(R.id.second_gallery_image);
				Picasso.with(getActivity())
				.load(mInfo.getmPhotoModels().get(1).getmImageUrl())
				.into(secondIV);
				mTwelveHoursWeatherForecastView.findViewById(R.id.second_gallery_image).setOnClickListener(new OnClickImplementation(2, mInfo.getmPhotoModels()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mInfo.getGallerySize() < 3) {
			mTwelveHoursWeatherForecastView.findViewById(R.id.third_gallery_image).setVisibility(View.GONE);
		} else {
			mTwelveHoursWeatherForecastView.findViewById(R.id.third_gallery_image).setVisibility(View.VISIBLE);
			try {
				ImageView thirdIV = (ImageView) mTwelveHoursWeatherForecastView.findViewById(R.id.third_gallery_image);
				Picasso.with(getActivity())
				.load(mInfo.getmPhotoModels().get(2).getmImageUrl())
				.into(thirdIV);
				mTwelveHoursWeatherForecastView.findViewById(R.id.third_gallery_image).setOnClickListener(new OnClickImplementation(3, mInfo.getmPhotoModels()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds one thumbnail's 1-based position and the photo list; a tap starts OpenFullScreenImage
	 * for the current weather text's city ID.
	 */
	public class OnClickImplementation implements OnClickListener {

		private int mPosition;
		private ArrayList<PhotoModel> mModels;

		public OnClickImplementation(int position, ArrayList<PhotoModel> photos) {
			mPosition = position;
			mModels = photos;
		}

		@Override
		public void onClick(View v) {
            new OpenFullScreenImage(getActivity(), mInfo.getWeatherText().getCityID(), mModels, mPosition).execute();
		}

	}

	/**
	 * Fetches gallery status again on each thumbnail tap, so the full-screen check uses the
	 * current setting rather than the one from page load.
	 */
	class OpenFullScreenImage extends LoadGalleryStatus {
		private ArrayList<PhotoModel> mModels;
		private int mPosition;

		public OpenFullScreenImage(Activity activity, String geoId, ArrayList<PhotoModel> photoModel, int position) {
			super(activity, geoId);
			mModels = photoModel;
			mPosition = position;
		}

		@Override
		protected void onPostExecute(StatusWrapper result) {
			super.onPostExecute(result);	
			mStatus = result;
			if (getActivity() == null) { // the fragment left its screen meanwhile
				return;
			}
			// A null result is treated as full screen disabled and shows the dialog.
			if (mStatus != null && mStatus.isFullScreenEnabled()) {
				startImagePagerActivity(mPosition, mModels);
			} else {
	    		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				 alert.setMessage(getResources().getString(R.string.no_fullscreen_pictures_message));
				 alert.setPositiveButton(R.string.ok_label, null);
				 alert.show();
			}
		}
	}
	
	/**
	 * Status check started from onCreateView that decides whether the photo strip is shown; it
	 * stores the result in mStatus before touching any views.
	 */
	class LoadThumbnails extends LoadGalleryStatus{

		public LoadThumbnails(Activity activity, String geoId) {
			super(activity, geoId);
		}
		
		@Override
		protected void onPostExecute(StatusWrapper result) {
			super.onPostExecute(result);	
			mStatus = result;
			// Skips all view work when the fragment has no activity by the time the result
			// arrives; a null result or disabled thumbnails hides the gallery.
			if (getActivity() != null) {
				if (result != null && result.isThumbnailsEnabled()) {
					loadGallery();
				} else {
					hideGallery();
				}
			}
		}
	}
}
