/*
 * The main forecast screen. It chooses the current location, asking for one when none is stored,
 * and shows its name and country. It fills the fragment container with a rain radar fragment or a
 * weather map fragment, each built from a background map bitmap encoded to JPEG bytes. The
 * background map comes from a cached LocationModel keyed by country: on a cache hit
 * BackgroundMapLoader downloads the image, and on a miss GetBackgroundWeatherMap fetches and
 * caches the model first, with both paths ending in setBackground. The map choice comes from
 * MapSelectionDialog or from a "change_default_map" local broadcast, and the two coordinate
 * through the "isSelected" preference. mBitmap is shared by all these paths and recycled in
 * onStop, so onResume loads it again each time.
 */
package com.ixtafen.weeronline.forecast;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.LocationSelectionDialog;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.UploadService;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.rating.AppRater;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ForecastActivity extends AbstractActivity implements MapSelectionListener, LocationSelectionListener,
        View.OnClickListener {

    static String BACKGROUND_MAP_FILENAME;

    private Button mCloseInstructions;

    private RelativeLayout mInstructions;

    /**
     * Connectivity result of the last GetBackgroundWeatherMap run. While it is false,
     * setBackground shows a no-connection toast instead of swapping fragments. Because it is
     * static, it carries over between instances.
     */
    static boolean INTERNET_CONNECTION = true;

    PublisherAdView adView;

    PublisherAdView ad;

    /**
     * Current background map, used by the load paths, the broadcast receiver and map selection.
     * onStop and onDestroy recycle it and set it to null, so after a stop it stays null until
     * onResume loads the map again.
     */
    Bitmap mBitmap;

    /**
     * Static, so the upload service is started at most once per process, whether onCreate or the
     * upload dialog gets there first.
     */
    private static boolean sUploadServiceWasStarted = false;

    /**
     * Receives the "change_default_map" broadcast registered in onCreate. The "isSelected" flag,
     * set by onMapSelected, marks the current map as the user's own pick. Without it, the second
     * entry of R.array.maps becomes the map. With it, the pick is kept and the flag is only
     * cleared, so the next broadcast will switch the map.
     */
    private BroadcastReceiver changeDefaultMap = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences preferences = getSharedPreferences("weeronline", MODE_PRIVATE);
            boolean isSelected = preferences.getBoolean("isSelected", false);

            if (!isSelected) {
                sCurrentMap = (String) getResources().getTextArray(R.array.maps)[1];
                if (!sCurrentMap.equals(getString(R.string.rain_radar))) {
                    swapWeatherFragment(sCurrentLocation, sCurrentMap, mBitmap);
                } else {
                    disableBanner();
                    setBackground(mBitmap);
                }
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isSelected", false);
                editor.commit();
            }
            // The toast shows in both branches, including when the user's pick is kept.
            Toast.makeText(ForecastActivity.this, getString(R.string.radar_not_available), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onClick(View v) {
        // Any earlier dialog tagged "dialog" is removed in the same transaction, so only one map
        // selector is shown. The IllegalStateException caught here covers a show that happens
        // after the activity has saved its state.
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Putting the transaction on the back stack lets Back pop the dialog.
            ft.addToBackStack(null);

            new MapSelectionDialog().show(ft, "dialog");
        } catch (IllegalStateException e) {
            Log.d("WEERONLINE", "ForecastActivity.onClick(): " + e.getMessage());
        }
    }

    public void onLocationLinkClicked() {
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivity(intent);
    }

    /**
     * Marks the map as a user choice first, so the change_default_map receiver keeps it. The
     * fragment is swapped only when the map differs from sCurrentMap: rain radar goes through
     * setBackground with the banner hidden, and any other map gets a WMapFragment.
     */
    @Override
    public void onMapSelected(String weatherMap) {
        SharedPreferences preferences = getSharedPreferences("weeronline", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isSelected", true);
        editor.commit();
        MapSelectionDialog dialogFragment = (MapSelectionDialog) getSupportFragmentManager().findFragmentByTag(
                "dialog");
        try {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }

            if (!weatherMap.equals(sCurrentMap)) {
                sCurrentMap = weatherMap;
                if (!weatherMap.equals(getString(R.string.rain_radar))) {
                    swapWeatherFragment(sCurrentLocation, weatherMap, mBitmap);
                } else {
                    disableBanner();
                    setBackground(mBitmap);
                }
            }
        } catch (IllegalStateException e) {
            Log.d("WEERONLINE", "ForecastActivity.onMapSelected: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.d("WEERONLINE", "ForecastActivity.onMapSelected: " + e.getMessage());
        }
    }

    /**
     * Handles the location picker started with request code 0 in onResume when no locations are
     * stored. onActivityResult runs before the following onResume, so that call already sees the
     * new sCurrentLocation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (0):
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    LocationModel location = extras.getParcelable("LOCATION");
                    // Marked preferred so the fallback search in onResume can select it.
                    location.setPreferred(true);
                    saveLocation(this, location);
                    sCurrentLocation = location;

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.forecast);

        AppRater.app_launched(this);

        // If photos are still queued, the user decides first, and both answers start the service;
        // with an empty queue the service starts right away.
        int images_to_upload = getImageForSend(this);
        if (images_to_upload > 0) {
            showUploadQueueAlert();
        } else {
            startUploadService(this);
        }

        // Unregistered in onDestroy, so the receiver keeps listening while the activity is
        // stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeDefaultMap,
                new IntentFilter("change_default_map"));
    }

    private void startUploadService(Context context) {
        if (!sUploadServiceWasStarted) {
            startService(new Intent(this, UploadService.class));
            sUploadServiceWasStarted = true;
        }
    }

    private void showUploadQueueAlert() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.upload_photo_dialog_title);
        myAlertDialog.setMessage(R.string.photo_upload_file_resume);

        final Context activity = this;

        myAlertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                startUploadService(activity);
            }
        });

        // Clear empties the queue before starting the service, while Yes starts it with the queue
        // kept.
        myAlertDialog.setNegativeButton(R.string.clear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                clearImageQueue(activity, true);
                startUploadService(activity);
            }
        });

        myAlertDialog.show();
    }

    /**
     * Only logs the outcome and reports it through BannersUtil.readLogd; the banner view stays in
     * the layout either way.
     */
    private AdListener mAdListener = new AdListener() {
        public void onAdFailedToLoad(int errorCode) {
            Log.e("Ads", "Ad failed: " + errorCode);
            BannersUtil.readLogd("failed", getBaseContext());
        }

        public void onAdLoaded() {
            Log.d("Ads", "Ad received!");
            BannersUtil.readLogd("success", getBaseContext());
        }
    };

    /**
     * Destroys any earlier banner before asking BannersUtil for a new one for the current
     * location. When getBanner returns null, nothing is added to the container.
     */
    public void initBanner() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        adView = (PublisherAdView) BannersUtil.getBanner(this, mAdListener, "rainforecast", sCurrentLocation, null,
                null);

        if (adView != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.bannercontainer);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(adView, lp);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the banner keeps its space in the layout. Nothing in
     * this class makes it visible again.
     */
    public void disableBanner() {
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the screen on every resume: it chooses the location, fills the header, starts
     * loading the background map, resets the current map and sets up the instructions overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startTimer(getClass().getName() + " onResume");
        List<LocationModel> list = WeerOnlineDataStorage.getInstance(this).getLocations();

        if (list != null && list.size() > 0) {
            ImageButton settings = (ImageButton) findViewById(R.id.settings_button);
            settings.setOnClickListener(this);

            // Falls back to a preferred entry of sCities. The loop does not stop at the first
            // match, so if several entries are preferred the last one wins.
            if (sCurrentLocation == null || sCurrentLocation.getCityID() == null) {
                for (LocationModel location : sCities) {
                    if (location.isPreferred()) {
                        sCurrentLocation = location;
                    }
                }
            }

            TextView city = (TextView) findViewById(R.id.city);
            String cityname = Html.fromHtml(sCurrentLocation.getCityName()).toString() + " " + getString(R.string.change);
            // HTML is stripped from the name first, then the name is shortened so that it still
            // fits with the change text appended.
            cityname = ellipsizeCityName(city, Html.fromHtml(sCurrentLocation.getCityName()).toString(), " "
                    + getString(R.string.change));
            city.setText(cityname);
            final TextView fcity = city;

            ((View) (city.getParent())).post(new Runnable() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()

                public void run() {
                    Rect delegateArea = new Rect();
                    TextView delegate = fcity;

                    delegate.getHitRect(delegateArea);
                    // Grows the city's touch area by 50 pixels downward and 100 to the right.
                    // These are raw pixels, so the added area in dp differs between screen
                    // densities.
                    delegateArea.bottom += 50;
                    delegateArea.right += 100;

                    TouchDelegate expandedArea = new TouchDelegate(delegateArea, fcity);

                    // give the delegate to an ancestor of the view we're
                    // delegating the area to
                    if (View.class.isInstance(delegate.getParent())) {
                        ((View) delegate.getParent()).setTouchDelegate(expandedArea);
                    }
                }
            });

            View container = findViewById(R.id.city_container);
            container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(ForecastActivity.this, FavoritesActivity.class));
                }
            });

            // Set the country name
            TextView country = (TextView) findViewById(R.id.country);
            country.setText(Html.fromHtml(sCurrentLocation.getCountryName()));

            // Runs on every resume because onStop recycled mBitmap. The bitmap arrives later,
            // asynchronously, through setBackground.
            loadBackgroundMap(this, sCurrentLocation);
            // Once the place is known, and once per screen: a banner left in the container stays.
            if (adView == null) {
                initBanner();
            }
        } else {

            // No stored locations: the picker's answer comes back in onActivityResult with request
            // code 0.
            Intent intent = new Intent(this, LocationSelectionDialog.class);
            startActivityForResult(intent, 0);
        }
        // Runs in both branches, so each resume sets the current map back to the first entry of
        // R.array.maps, and onMapSelected then compares against that.
        sCurrentMap = (String) getResources().getTextArray(R.array.maps)[0];
        logTime(getClass().getName() + " onResume");

        final SharedPreferences instructions = getSharedPreferences("weeronline", MODE_PRIVATE);
        mInstructions = (RelativeLayout) findViewById(R.id.instructionLayout);
        mCloseInstructions = (Button) findViewById(R.id.closeInstructions);
        // The overlay keeps showing until its close button stores "firstTime" as false in the same
        // "weeronline" preferences.
        if (instructions.getBoolean("firstTime", true)) {
            mInstructions.setVisibility(View.VISIBLE);
        } else {
            mInstructions.setVisibility(View.GONE);
        }

        mCloseInstructions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mInstructions.setVisibility(View.GONE);
                SharedPreferences.Editor edit = instructions.edit();
                edit.putBoolean("firstTime", false);
                edit.commit();
            }
        });
    }

    /**
     * Drops characters from the end of cityName one at a time until the name plus additionalText
     * measures under 70% of the display width. It adds "..." after a trimmed name, then appends
     * additionalText. For example, on a display 1080 pixels wide, maxWidth is (int)(1080 * 0.7f) =
     * 756, so trimming stops at the first length whose text measures less than 756 pixels.
     */
    String ellipsizeCityName(TextView textview, String cityName, String additionalText) {

        boolean trimmed = false;

        // Find the dimensions of the display and determine the window width
        // available
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int maxWidth = (int) (displaymetrics.widthPixels * 0.7f);

        // Keep cutting characters off the name until the name plus the
        // additional text fits within 70% of the display width
        while (getStringWidth(textview, cityName + additionalText) >= maxWidth) {
            cityName = cityName.substring(0, cityName.length() - 1);
            trimmed = true; // We have to trim the string
        }

        String trimmedName;
        if (trimmed) {
            trimmedName = cityName + "...";
        } else {
            trimmedName = cityName;
        }
        return trimmedName + additionalText;
    }

    /**
     * Returns the tight bounding box of the glyphs drawn with the view's own Paint, so the text
     * size and typeface match the TextView.
     */
    int getStringWidth(TextView textview, String text) {
        Rect bounds = new Rect();
        Paint textPaint = textview.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    };

    /**
     * Writes nothing and does not call the superclass, so no view or fragment state is put into
     * the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Keeps a non-null bitmap as mBitmap. Then, while INTERNET_CONNECTION is true, it encodes the
     * argument as JPEG at quality 70 and shows it in a new RainRadarFragment. A null argument
     * fails in compress and lands in the NullPointerException branch, which shows a general error
     * toast.
     */
    void setBackground(Bitmap bitmap) {
        if (bitmap != null) {
            mBitmap = bitmap;
        }
        if (!INTERNET_CONNECTION) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                byte[] bytes = bos.toByteArray();
                swapRainRadarFragment(sCurrentLocation, bytes);
            } catch (NullPointerException e) {
                Log.d("WEERONLINE", "ForecastActivity.setBackground() had a null bitmap");
                Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The fragment is tagged "OLD_FRAGMENT", but onStop finds it by container ID rather than by
     * tag. A commit after the state was saved throws IllegalStateException, which is only logged
     * here.
     */
    private void swapRainRadarFragment(LocationModel location, byte[] bytes) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            RainRadarFragment fragment = (RainRadarFragment) RainRadarFragment.newInstance(location, bytes);
            ft.replace(R.id.fragment_container, fragment, "OLD_FRAGMENT");
            ft.commit();
        } catch (IllegalStateException e) {
            Log.d("WEERONLINE", "ForecastActivity.swapRainRadarFragment(): Activity is no longer alive.");
        } catch (NullPointerException e) {
            Log.d("WEERONLINE", "ForecastActivity.swapRainRadarFragment(): " + e.getMessage());
        }
    }

    /**
     * Encodes the bitmap the same way setBackground does and replaces the container with a
     * WMapFragment for the given map. If the bitmap is null, compress throws, nothing is swapped
     * and the exception is only logged.
     */
    private void swapWeatherFragment(LocationModel location, String weatherMap, Bitmap bitmap) {
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            byte[] bytes = bos.toByteArray();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = WMapFragment.newInstance(location, weatherMap, bytes);

            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        } catch (IllegalStateException e) {
            Log.d("WEERONLINE", "ForecastActivity.swapWeatherFragment(): Activity is no longer alive.");
        } catch (NullPointerException e) {
            Log.d("WEERONLINE", "ForecastActivity.swapRainRadarFragment(): " + e.getMessage());
        }
    }

    /**
     * On a cache hit for the country, BackgroundMapLoader downloads the stored URL. On a miss,
     * GetBackgroundWeatherMap fetches the model and caches it itself. Either way, the bitmap
     * reaches setBackground on the main thread.
     */
    private void loadBackgroundMap(final Context context, final LocationModel currentLocation) {

        // Static and rewritten per call. GetBackgroundWeatherMap saves under its own location's name.
        BACKGROUND_MAP_FILENAME = "backgroundmap_" + currentLocation.getCountryID();
        LocationModel backgroundWeatherMap = null;
        Object object = loadObject(context.getApplicationContext(), BACKGROUND_MAP_FILENAME);

        // Anything that is not a LocationModel, including null, counts as a cache miss.
        if (object instanceof LocationModel) {
            backgroundWeatherMap = (LocationModel) object;
        }

        if (backgroundWeatherMap == null) {
            // fetch url in background and load map
            new GetBackgroundWeatherMap(context, currentLocation).execute();
        } else {
            // BackgroundMapLoader calls this only with a non-null bitmap, so a failed download
            // leaves the screen as it was.
            BackgroundMapLoader.IGenericCallback callback = new BackgroundMapLoader.IGenericCallback() {

                @Override
                public void callback(Bitmap bmp) {
                    setBackground(bmp);
                }
            };
            BackgroundMapLoader loader = new BackgroundMapLoader(context, callback);
            loader.execute(backgroundWeatherMap.getURL());

        }
    }

    /**
     * Fetches the background map model for the location from the API, caches it and loads its
     * image, all in doInBackground. onPostExecute then shows that image or a placeholder. The
     * superclass is given the loading message text.
     */
    class GetBackgroundWeatherMap extends LoadTask<Void, Void, LocationModel> {

        private LocationModel mLocation;

        GetBackgroundWeatherMap(Context context, LocationModel location) {
            super(context, context.getResources().getString(R.string.loading_message));
            mLocation = location;
        }

        protected LocationModel doInBackground(Void... params) {
            LocationModel backgroundWeatherMap = null;
            AppStatus status = AppStatus.getInstance(getApplicationContext());

            // Stores the connectivity result for setBackground, which runs later from
            // onPostExecute and decides from it whether to show a toast.
            if (status.isConnected()) {
                INTERNET_CONNECTION = true;
                backgroundWeatherMap = APIHelper.getBackgroundWeatherMap(getApplicationContext(), sFormat,
                        mLocation.getCountryID(), mLocation.getXPos(), mLocation.getYPos());
                if (backgroundWeatherMap != null) {
                    // Saved under the same "backgroundmap_" plus country ID name that
                    // loadBackgroundMap reads, so the next resume for this country takes the
                    // cached path.
                    saveObject(getApplicationContext(), backgroundWeatherMap, "backgroundmap_" + mLocation.getCountryID());
                    // Set on the worker thread and read in onPostExecute. If getScaledBitmap
                    // returns null, setBackground receives null and shows the general error toast.
                    mBitmap = AbstractActivity.getScaledBitmap(ForecastActivity.this, backgroundWeatherMap.getURL());
                }
            } else {
                INTERNET_CONNECTION = false;
            }
            return backgroundWeatherMap;
        }

        @Override
        protected void onPostExecute(LocationModel results) {
            super.onPostExecute(results);

            // A null result means either no connection or no map from the API. The placeholder is
            // stored either way; when offline, setBackground shows the no-connection toast instead
            // of a fragment.
            if (results != null) {
                setBackground(mBitmap);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.radar_not_available);
                BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
                // A copy: the drawable's bitmap is the resources' shared one, and onStop recycles mBitmap.
                mBitmap = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                setBackground(mBitmap);
            }
        }
    }

    /**
     * Releases the bitmap and any radar images while the screen is hidden, and onResume loads them
     * again. Until that reload, mBitmap is null for the receiver and for onMapSelected.
     */
    @Override
    protected void onStop() {

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        FragmentManager manager = getSupportFragmentManager();
        // Only a RainRadarFragment holds radar images; a WMapFragment in the container is left as
        // it is.
        if (manager.findFragmentById(R.id.fragment_container) instanceof RainRadarFragment) {
            ((RainRadarFragment) manager.findFragmentById(R.id.fragment_container)).mRadarView.releaseRadarImages();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeDefaultMap);

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (adView != null) {
            adView.destroy();
        }
        System.gc();
    }
}
