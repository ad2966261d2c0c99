/*
 * Base activity for the app's screens, holding process-wide state in static fields such as the
 * current location, the favourite cities, recreation types, weather symbols and preferences.
 * onCreate fills these in from preferences, storage, a serialized file cache or a background
 * download, and onPause writes the current location back. Static helpers cache objects with Java
 * serialization in the external files directory, dropping files older than three hours, and keep
 * an upload queue of image models there. A subscription flow runs over local broadcasts: onResume
 * sends "purcahse-event-dialog" while a flag is unset, a resumed receiver sets the flag and
 * queries billing, and when no purchase is found a delayed "purchase-alert-event" turns into a
 * purchase dialog.
 */
package com.ixtafen.weeronline;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.forecast.ForecastActivity;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.more.MoreActivity;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.photofeature.PhotoGalleryActivity;
import com.ixtafen.weeronline.photofeature.UploadImageModel;
import com.ixtafen.weeronline.recreation.RecreationActivity;
import com.ixtafen.weeronline.recreation.RecreationTypeModel;
import com.ixtafen.weeronline.utils.IabHelper;
import com.ixtafen.weeronline.utils.IabResult;
import com.ixtafen.weeronline.utils.Inventory;
import com.ixtafen.weeronline.utils.Purchase;
import com.ixtafen.weeronline.utils.Utils;
import com.ixtafen.weeronline.weather.FortnightForecastActivity;
import com.ixtafen.weeronline.weather.TwelveHourForecastActivity;

import de.infonline.lib.IOLEventType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;

/**
 * Every subclass shares the static fields below, so whatever one screen stores there is seen by
 * the next screen that opens in the same process.
 */
public abstract class AbstractActivity extends FragmentActivity {

    /**
     * Keys in sPreferences for the current location, written by saveLocation and onPause and read
     * back in onCreate when sCurrentLocation is null.
     */
    public static final String			CURRENT_COUNTRY_ID_TAG	= "CURRENT_COUNTRY_ID";
    public static final String			CURRENT_CITY_ID_TAG		= "CURRENT_CITY_ID";
	public static final String			CURRENT_PREFERRED_TAG	= "CURRENT_PREFERRED";
	public static final String			CURRENT_CONTINENT_TAG	= "CURRENT_CONTINENT";
	public static final String			CURRENT_CITY_TAG		= "CURRENT_CITY";
	public static final String			CURRENT_COUNTRY_TAG		= "CURRENT_COUNTRY";

	/**
	 * Keys under which onPause stores LAST_LONG_UPDATE and LAST_SHORT_UPDATE.
	 */
	public static final String			LAST_SHORT_UPDATE_TAG	= "LAST_SHORT_UPDATE";
	public static final String			LAST_LONG_UPDATE_TAG	= "LAST_LONG_UPDATE";
	/**
	 * Key under which onPause stores sCurrentMap.
	 */
	protected static final String		MAP_TAG					= "MAP";

	protected static final int			SELECT_LOCATION			= 0;

	/**
	 * Rebuilt from preferences in onCreate when null; onPause dereferences it, so it must be
	 * non-null by the time any screen pauses.
	 */
	public static LocationModel			sCurrentLocation;
	/**
	 * Favourite locations from WeerOnlineDataStorage; isInFavorites iterates it, so it has to be
	 * loaded before saveLocation runs.
	 */
	public static List<LocationModel>	sCities;
	public static LocationModel			sGpsLocation;
	/**
	 * Null until the cache file is read or GetRecreationTypes completes; it can still be null
	 * right after onCreate while the download runs.
	 */
	public static ArrayList<RecreationTypeModel> sRecreationTypes;
	/**
	 * Same life cycle as sRecreationTypes; getWeatherDescription falls back to storage while this
	 * is null.
	 */
	public static ArrayList<WeatherSymbolModel> sWeatherSymbols;
	/**
	 * Set once, by the first onCreate in the process; every static preference helper below
	 * dereferences it and needs that call first.
	 */
	public static SharedPreferences		sPreferences;
	/**
	 * Display width in pixels as text, such as "1080", refreshed on each onCreate.
	 */
	public static String				sImageSize;
	public static String				sImageFormat			= "png";
	public static String				sFormat					= "json";

	protected static String				sGeoAreaID;

	static float						sWidthRatio;
	static float						sHeightRatio;
	public static final String	RECREATION_TYPES_FILENAME		= "recreationtypes";
	public static final String	WEATHER_SYMBOLS_FILENAME		= "weathersymbols";
	public static String				sCurrentMap;
	public static HashMap<String, Bitmap> sHayfeverIcons		= new HashMap<String, Bitmap>();

	private static long					LAST_SHORT_UPDATE		= 0;
	private static long					LAST_LONG_UPDATE		= 0;
	public static long					sLongUpdateTime			= 0;

	/**
	 * Loaded from resources in onCreate; the inventory listener and the purchase flow both look
	 * the subscription up by this ID.
	 */
	private static String SUBSCRIPTION_PRODUCT_ID;
	
	private static final long			SHORT_INTERVAL			= 1000 * 60 * 5;	// 5 minutes
	/**
	 * 3 hours, or 10,800,000 ms; the file cache treats a file whose last-modified time is this old
	 * or older as expired.
	 */
	private static final long			LONG_INTERVAL			= 1000 * 60 * 60 * 3;	// 3 hours

	/**
	 * Cap on how many files saveModel lets into the upload folder for new models.
	 */
	private static final int MAX_UPLOAD_QUEUE_SIZE = 5;

	private static final String	Y_OFFSET_TAG			= "Y_OFFSET_TAG";

	private static final String PHOTO_SETTINGS_WIFI = "PHOTO_SETTINGS_WIFI";
	private static final String PHOTO_SETTINGS_FB = "PHOTO_SETTINGS_FB";

	protected static LocationHandler	sLocationHandler;
	/**
	 * Built once by getPredefinedCitySuggestions; stays null when APP_IDENTIFIER matches none of
	 * the three known identifiers.
	 */
	protected static ArrayList<LocationModel> sShortCityList;
	protected static String				PREFERENCES_NAME;
	/**
	 * Stays empty until onCreate of a screen other than IntermissionActivity finds the external
	 * files directory; saveArrayList, loadArrayList and the short overloads resolve their files
	 * against it.
	 */
	private static String				sFilePath				= "";
	/**
	 * Billing helper created by initSubscriptionFeature or by the dialog's yes button, and
	 * disposed in onDestroy.
	 */
	private IabHelper mHelper;
	/**
	 * True only between onResume and onPause, so a paused screen that receives the subscription
	 * broadcast does not start billing setup.
	 */
	private boolean isActive = false;
    /**
     * Registered in onCreate and removed in onDestroy. The shown flag is committed before setup
     * starts, so once one resumed screen handles the broadcast, later ones, including any reaching
     * other live screens, do nothing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        	SharedPreferences preferences = getSharedPreferences("weeronline", Context.MODE_PRIVATE);
            boolean alertShowed = preferences.getBoolean("subscrition_alert_showed", false);
        	if(isActive && !alertShowed) {
            	Editor edit = preferences.edit();
            	edit.putBoolean("subscrition_alert_showed", true);
            	edit.commit();
            	initSubscriptionFeature();
            }
        }

    };
	/**
	 * Downloads a bitmap and scales it so it keeps its aspect ratio and its width is in proportion
	 * to the display width, against a base of 512. The context is cast to AbstractActivity, so
	 * passing any other context throws ClassCastException. Returns null when the download yields
	 * null or memory runs out.
	 */
	public static Bitmap getScaledBitmap(Context context, String urlString) {
		try {
			Bitmap bm = APIHelper.getBitmap(context, urlString);

			Display display = ((AbstractActivity) context).getWindowManager().getDefaultDisplay();
			int width = display.getWidth();

			if (bm != null) {
				// Example: a 256x128 image on a 1080 pixel wide display gives 256*1080/512 = 540
				// and 128*1080/512 = 270. The source bitmap is recycled once the scaled copy
				// exists.
				int newWidth = Math.round(bm.getWidth() * width / 512f);
				int newHeight = Math.round(bm.getHeight() * width / 512f);
				Bitmap bmp = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
				bm.recycle();
				return bmp;
			}
		} catch (OutOfMemoryError e) {
			Log.d("WEERONLINE", "AbstractActivity.getScaledBitmap(): " + e.getMessage());
		}
		return null;
	}

	public static boolean isShortUpdateTime() {
		return true;
	}

	public static boolean isValid(String value) {
		return Utils.isValid(value);
	}

	/**
	 * Reads one serialized list from sFilePath. It returns null when the file is missing, expired,
	 * unreadable or not a list, and each failure is only logged. ctx is not read.
	 */
	public static ArrayList<?> loadArrayList(Context ctx, String filename) {
		ArrayList<?> list = null;
		ObjectInputStream in = null;
		FileInputStream fis = null;
		try {
			File inFile = new File(sFilePath, filename);
		    fis = new FileInputStream(inFile);
		    long now = System.currentTimeMillis();
		    long diff = now - inFile.lastModified();
		    // Example: a file last written 4 hours ago gives diff 14,400,000, which is at least
		    // LONG_INTERVAL, so null is returned and callers fetch fresh data. The early return
		    // still runs the finally block, which closes fis.
		    if (diff >= LONG_INTERVAL) return null;
			in = openObjectInput(fis);
			// If the file holds some other type, the ClassCastException falls into the generic
			// catch and the method returns null.
			list = (ArrayList<?>) in.readObject();
		} catch (FileNotFoundException ex) {
			Log.e("WEERONLINE", "AbstractActivity.loadArrayList() - FileNotFoundException: " + ex.getMessage());
		} catch (StreamCorruptedException ex) {
			Log.e("WEERONLINE", "AbstractActivity.loadArrayList() - StreamCorruptedException: " + ex.getMessage());
		} catch (OptionalDataException ex) {
			Log.e("WEERONLINE", "AbstractActivity.loadArrayList() - OptionalDataException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e("WEERONLINE", "AbstractActivity.loadArrayList(1) - IOException: " + ex.getMessage());
		} catch (ClassNotFoundException ex) {
			Log.e("WEERONLINE", "AbstractActivity.loadArrayList() - ClassNotFoundException: " + ex.getMessage());
		} catch (Exception ex) {
			Log.e("WEERONLINE", "AbstractActivity.loadArrayList(1) - Exception: " + ex.getMessage());
        } finally {
			// fis is closed separately because in stays null when the object stream could not be
			// built over it.
			try {
				if (in != null) {
					in.close();
				}
				if (fis != null) {
					fis.close();				
				}
			} catch (IOException ex) {
				Log.e("WEERONLINE", "AbstractActivity.loadArrayList(2) - IOException: " + ex.getMessage());
			} catch (Exception ex) {
				Log.e("WEERONLINE", "AbstractActivity.loadArrayList(2) - Exception: " + ex.getMessage());
			}
		}

		return list;
	}

	/**
	 * The saved files lie in external storage, where other apps may write them, so only the
	 * classes that saveArrayList and saveObject store are read back.
	 */
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.startsWith("com.ixtafen.weeronline.") && !name.equals(ArrayList.class.getName())) {
					throw new InvalidClassException(name, "not stored by this app");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Reads from sFilePath with the three-hour age check turned on.
	 */
	public static Object loadObject(Context ctx, String filename) {
		return loadObject(ctx, filename, sFilePath, true);
	}

    /**
     * A missing file gives null without an exception being raised. The upload queue passes
     * checkInterval false so queued models never expire, and filePath lets callers read outside
     * sFilePath.
     */
    public static Object loadObject(Context ctx, String filename, String filePath, boolean checkInterval) {
        Object object = null;
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
        	File inFile = new File(filePath, filename);
        	if (! inFile.exists()) {
                Log.i("WEERONLINE", "File not exisit : " + filename+"; filepath: "+filePath);
        		return object;
        	}
            
            fis = new FileInputStream(inFile);
            if (checkInterval) {
                long now = System.currentTimeMillis();
                long diff = now - inFile.lastModified();
                if (diff >= LONG_INTERVAL) return null;
            }
            
            in = openObjectInput(fis);
            object = in.readObject();
        } catch (FileNotFoundException ex) {
            Log.e("WEERONLINE", "AbstractActivity.loadObject() - FileNotFoundException: " + ex.getMessage());
        } catch (StreamCorruptedException ex) {
            Log.e("WEERONLINE", "AbstractActivity.loadObject() - StreamCorruptedException: " + ex.getMessage());
        } catch (OptionalDataException ex) {
            Log.e("WEERONLINE", "AbstractActivity.loadObject() - OptionalDataException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("WEERONLINE", "AbstractActivity.loadObject(1) - IOException: " + ex.getMessage());
        } catch (ClassNotFoundException ex) {
            Log.e("WEERONLINE", "AbstractActivity.loadObject() - ClassNotFoundException: " + ex.getMessage());
        } catch (Exception ex) {
            Log.e("WEERONLINE", "AbstractActivity.loadObject(1) - Exception: " + ex.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Log.e("WEERONLINE", "AbstractActivity.loadObject(2) - IOException: " + ex.getMessage());
            } catch (Exception ex) {
                Log.e("WEERONLINE", "AbstractActivity.loadObject(2) - Exception: " + ex.getMessage());
            }
        }
        return object;
    }

	/**
	 * Overwrites the file whole; errors are only logged. Each write refreshes the last-modified
	 * time, which restarts the three-hour window that loadArrayList checks.
	 */
	public static void saveArrayList(Context ctx, ArrayList<?> list, String filename) {
		ObjectOutputStream out = null;
		FileOutputStream fos = null;
		try {
			File outFile = new File(sFilePath, filename);
			fos = new FileOutputStream(outFile);
			out = new ObjectOutputStream(fos);
			out.writeObject(list);
		} catch (FileNotFoundException ex) {
			Log.e("WEERONLINE", "AbstractActivity.saveArrayList() - FileNotFoundException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e("WEERONLINE", "AbstractActivity.saveArrayList(1) - IOException: " + ex.getMessage());
		} catch (Exception ex) {
			Log.e("WEERONLINE", "AbstractActivity.saveArrayList(1) - Exception: " + ex.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				Log.e("WEERONLINE", "AbstractActivity.saveArrayList(2) - IOException: " + ex.getMessage());
			} catch (Exception ex) {
				Log.e("WEERONLINE", "AbstractActivity.saveArrayList(2) - Exception: " + ex.getMessage());
			}
		}
	}
	
	public static void saveObject(Context ctx, Object object, String filename) {
		saveObject(ctx, object, filename, sFilePath);
	}

	/**
	 * Same write path as saveArrayList, but into any directory; saveModel uses it for the upload
	 * folder.
	 */
	public static void saveObject(Context ctx, Object object, String filename, String filePath) {
		ObjectOutputStream out = null;
		FileOutputStream fos = null;
		try {
			File outFile = new File(filePath, filename);
			fos = new FileOutputStream(outFile);
			out = new ObjectOutputStream(fos);
			out.writeObject(object);
		} catch (FileNotFoundException ex) {
			Log.e("WEERONLINE", "AbstractActivity.saveObject() - FileNotFoundException: " + ex.getMessage());
		} catch (IOException ex) {
			Log.e("WEERONLINE", "AbstractActivity.saveObject(1) - IOException: " + ex.getMessage());
		} catch (Exception ex) {
			Log.e("WEERONLINE", "AbstractActivity.saveObject(1) - Exception: " + ex.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				Log.e("WEERONLINE", "AbstractActivity.saveObject(2) - IOException: " + ex.getMessage());
			} catch (Exception ex) {
				Log.e("WEERONLINE", "AbstractActivity.saveObject(2) - Exception: " + ex.getMessage());
			}
		}
	}

	/**
	 * Stores the location's fields in preferences and adds or updates it in storage, matched by
	 * city ID. It then reloads sCities from storage so the next isInFavorites call sees the
	 * change. A null location does nothing, and sCurrentLocation is left unchanged.
	 */
	public static void saveLocation(Context context, LocationModel location) {
		if (location != null) {
			Editor editor = sPreferences.edit();
			editor.putString(CURRENT_CITY_TAG, location.getCityName());
			editor.putString(CURRENT_COUNTRY_TAG, location.getCountryName());
			editor.putString(CURRENT_CONTINENT_TAG, location.getContinentName());
			editor.putString(CURRENT_CITY_ID_TAG, location.getCityID());
			editor.putString(CURRENT_COUNTRY_ID_TAG, location.getCountryID());
			editor.putBoolean(CURRENT_PREFERRED_TAG, location.isPreferred());
			editor.commit();

			if (isInFavorites(location)) {
				WeerOnlineDataStorage.getInstance(context).updateLocation(location);
			}
			else {
				WeerOnlineDataStorage.getInstance(context).insertLocation(location);
			}

			sCities = WeerOnlineDataStorage.getInstance(context).getLocations();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Each item opens its screen unless the current screen already is it; the weather item is also
	 * skipped from FortnightForecastActivity. Every item, known or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.radar) {
			if (!(this instanceof ForecastActivity)) {
				startActivity(new Intent(this, ForecastActivity.class));
			}
		}
		else if (id == R.id.weather) {
			if (!(this instanceof TwelveHourForecastActivity) && !(this instanceof FortnightForecastActivity)) {
				MeasurementHelper.logFlurry("WeerViewController");
				startActivity(new Intent(this, TwelveHourForecastActivity.class));
			}
		}
		else if (id == R.id.photos) {
			if (!(this instanceof PhotoGalleryActivity)) {
				
                // The gallery gets an empty location list under the "locationModel" extra.
                final Intent photoIntent = new Intent(AbstractActivity.this, PhotoGalleryActivity.class);
                final ArrayList<LocationModel> locationModel = new ArrayList<>();
                photoIntent.putExtra("locationModel", locationModel);
                startActivity(photoIntent);

			}
		}
		else if (id == R.id.recreation) {
			if (!(this instanceof RecreationActivity)) {
				startActivity(new Intent(this, RecreationActivity.class));
			}
		}
		else if (id == R.id.more) {
			if (!(this instanceof MoreActivity)) {
				MeasurementHelper.logFlurry("MeerViewController");
				startActivity(new Intent(this, MoreActivity.class));
			}
		}
		return true;
	}

	/**
	 * Matches on city ID alone, so two entries with the same ID count as one favourite.
	 */
	private static boolean isInFavorites(LocationModel location) {
		for (LocationModel l : sCities) {
			if (l.getCityID().equals(location.getCityID())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Measurement start and the flush of logged events run on each start; onStop ends the
		// session again.
		MeasurementHelper.onActivityStart(this);
		MeasurementHelper.sendLoggedEvents();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MeasurementHelper.onActivityStop();
		MeasurementHelper.terminateSession(this);
	}
	
	/**
	 * Replaces the locale in the shared resources configuration, so strings looked up after this
	 * call use the new language.
	 */
	private void changeAppLanguage(String lan) {
	    Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = new Locale(lan);
	    res.updateConfiguration(conf, dm);
	}
	
	/**
	 * Undoes the receiver registration from onCreate and releases the billing helper before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		 if (mHelper != null) mHelper.dispose();
		mHelper = null;
        super.onDestroy();
    }

	/**
	 * Subclasses call this before setting their content, which requestWindowFeature needs. sCities
	 * and sPreferences are filled before the location is rebuilt, because later steps read them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MeasurementHelper.startSession(this);
		SUBSCRIPTION_PRODUCT_ID = getResources().getString(R.string.subscription_product_id);
		 LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("purcahse-event-dialog"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (sCities == null) {
			sCities = WeerOnlineDataStorage.getInstance(this).getLocations();
		}

		try {
		    if (!(this instanceof IntermissionActivity)) {
                // getExternalFilesDir can return null when external storage is unavailable;
                // sFilePath then keeps its earlier value.
                if (getExternalFilesDir(null) != null)
	                sFilePath = getExternalFilesDir(null).getCanonicalPath();
	            
			    WeerOnlineDataStorage.getInstance(this).checkUpdateTime(getApplicationContext());
            }
		}
		catch (IOException ioe) {
			// Reached when getCanonicalPath or checkUpdateTime throws IOException; the rest of
			// onCreate still runs.
			Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
		}
	    
		new LocationHandler(this);
		LocationHandler.registerLocationListeners();
		// Only the first onCreate in the process opens the preferences, and that must happen
		// before sCurrentLocation is rebuilt from them.
		if (sPreferences == null) {
			PREFERENCES_NAME = getString(R.string.preferences_name);
			sPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		}

		if (sCurrentLocation == null) {

			// On a first run every key is absent, so the model is built from five nulls. The
			// argument order is city ID, city, country ID, country, continent.
			sCurrentLocation = new LocationModel(sPreferences.getString(CURRENT_CITY_ID_TAG, null),
					sPreferences.getString(CURRENT_CITY_TAG, null), sPreferences.getString(CURRENT_COUNTRY_ID_TAG, null),
					sPreferences.getString(CURRENT_COUNTRY_TAG, null), sPreferences.getString(CURRENT_CONTINENT_TAG, null));
		}
		Display display = getWindowManager().getDefaultDisplay();
		sImageSize = "" + display.getWidth();

		if (sShortCityList == null) {
			sShortCityList = getPredefinedCitySuggestions();
		}

		// ---------------------------
		// RECREATION TYPES
		if (sRecreationTypes == null) {
			// The fresh cache file is used when present. Otherwise a background download fills the
			// field later, so code right after onCreate may still find it null.
			ArrayList<RecreationTypeModel> recreationTypes = (ArrayList<RecreationTypeModel>) loadArrayList(this,
					RECREATION_TYPES_FILENAME);
			if (recreationTypes == null) {
				new GetRecreationTypes().execute();
			}
			else {
				sRecreationTypes = recreationTypes;
			}
		}
		
		// ---------------------------
		// WEATHER SYMBOLS
		if (sWeatherSymbols == null) {
			ArrayList<WeatherSymbolModel> weatherSymbols = (ArrayList<WeatherSymbolModel>) loadArrayList(this,
					WEATHER_SYMBOLS_FILENAME);
			if (weatherSymbols == null) {
				new GetWeatherSymbols().execute();
			}
			else {
				sWeatherSymbols = weatherSymbols;
			}
		}
		checkForUpdates();
	}
	
	/**
	 * Runs on each resume. The broadcast goes out only while the shown flag is unset, and every
	 * screen registered for it receives it.
	 */
	private void showSubscriptionAlert() {
		SharedPreferences preferences = getSharedPreferences("weeronline", Context.MODE_PRIVATE);
        boolean alertShowed = preferences.getBoolean("subscrition_alert_showed", false);
		if(!alertShowed) {
			Intent intent = new Intent("purcahse-event-dialog");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	
	/**
	 * Sets up billing asynchronously and queries inventory once setup succeeds. With no purchase,
	 * after 25,000 ms it broadcasts "purchase-alert-event", which reaches whichever screen has
	 * mPurchaseAlertReceiver registered, meaning a resumed one, at that moment.
	 */
	private void initSubscriptionFeature() {		
		mHelper = new IabHelper(this, getString(R.string.base64_encoded_public_key));
		
		// Listener that's called when we finish querying the items and subscriptions we own
		final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

		        if (result.isFailure()) {
		            Log.d("XS2", "Problem query In-app Billing: " + result);
		          } else {
		            // does the user have the premium upgrade?
		        	  boolean hasPurchased = inventory.hasPurchase(SUBSCRIPTION_PRODUCT_ID);
		        	  Log.d("XS2", "does the user have the premium upgrade? " + inventory.hasPurchase(SUBSCRIPTION_PRODUCT_ID));
		        	  if(!hasPurchased) {
			        	   Handler h = new Handler();
			        	   h.postDelayed(new Runnable(){
			   			        @Override
			   			        public void run(){
			   			        	Intent intent = new Intent("purchase-alert-event");
			            	    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			   			        }
			   				}, 25000);
		        	  } else {
		        		// get the purchase
		        		  Purchase purchase = inventory.getPurchase(SUBSCRIPTION_PRODUCT_ID);
		        		  // Only a purchase state of 0 turns advertisement removal on; any other
		        		  // state leaves that setting as it was.
		        		  if(purchase.getSku().equalsIgnoreCase(SUBSCRIPTION_PRODUCT_ID)) {
		        			  if(purchase.getPurchaseState()==0) {
		        				  BannersUtil.setRemoveAdvertisement(AbstractActivity.this, true);
		        			  }
		        		  } 
		        	  }
		          }
		    }
			
		};
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {
			      if (!result.isSuccess()) {
			    	  Log.d("XS2", "Problem setting up In-app Billing: " + result);
			      } else {
			    	  mHelper.queryInventoryAsync(mGotInventoryListener);
			      }
			   }
		});
	}

	/**
	 * Only failures are logged; a successful purchase is not acted on here.
	 */
	final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	      if (result.isFailure()) {
	         Log.d("XS2", "Error purchasing: " + result);
	         return;
	      } 
	   }
	};

	/**
	 * Registered in onResume and removed in onPause, so the dialog can only open over a resumed
	 * screen.
	 */
	private BroadcastReceiver mPurchaseAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	showPurchaseAlertDialog();
        };
	};

	/**
	 * Advertisement removal is switched off before the dialog appears. Yes builds a fresh helper
	 * and, once setup succeeds, starts the purchase flow with request code 10001. No only
	 * dismisses the dialog.
	 */
	private void showPurchaseAlertDialog() {
		BannersUtil.setRemoveAdvertisement(this, false);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this) //
		.setTitle(getString(R.string.subscription_dialog_title)) //
		.setMessage(getString(R.string.subscription_dialog_description)) //
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHelper = new IabHelper(getApplicationContext(),  getString(R.string.base64_encoded_public_key));
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					   public void onIabSetupFinished(IabResult result) {
					      if (!result.isSuccess()) {
					    	  Log.d("XS2", "Problem setting up In-app Billing: " + result);
					      } else {
					    	  mHelper.launchPurchaseFlow(AbstractActivity.this, SUBSCRIPTION_PRODUCT_ID, 10001,   
					    			    mPurchaseFinishedListener, "weeronline_subscription");
					      }
					   }
				});
			}
		}) //
        .setNegativeButton(getString(R.string.no_thanks), null);
		dialog.show();
	}
	
	/**
	 * Picks the suggestion list from APP_IDENTIFIER. Under APP_METEOVISTA the locale language
	 * decides: "fr" gives the France list, and a language not listed, such as "es", falls back to
	 * the Holland list. An identifier matching none of the three gives null.
	 */
	private ArrayList<LocationModel> getPredefinedCitySuggestions() {
		ArrayList<LocationModel> predefindeCities = null;
		if (MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_WEERONLINE)) {
			predefindeCities = getPredefinedCitiesHoland();
		}
		else if (MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_FOCUS)) {
			predefindeCities = getPredefinedCitiesGermany();
		}
		else if (MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_METEOVISTA)) {
			String language = getResources().getConfiguration().locale.getLanguage();
			if(language.equals("nl")) {
				predefindeCities = getPredefinedCitiesHoland();
			} else if (language.equals("en")) {
				predefindeCities = getPredefinedCitiesUK();
			} else if (language.equals("de")) {
				predefindeCities = getPredefinedCitiesGermany();
			} else if (language.equals("fr")) {
				predefindeCities = getPredefinedCitiesFrance();
			} else if (language.equals("pl")) {
				predefindeCities = getPredefinedCitiesPoland();
			} else {
				predefindeCities = getPredefinedCitiesHoland();
			}
		}
		return predefindeCities;
	}
	
    /**
     * Each entry follows the constructor order used in onCreate: city ID, city name, country ID,
     * country name, continent.
     */
    private ArrayList<LocationModel> getPredefinedCitiesHoland() {
		ArrayList<LocationModel> predefinedCities = new ArrayList<LocationModel>();
		predefinedCities.add(new LocationModel("4056536", "Huidige locatie", "135", "Toevoegen", "Europa"));
		predefinedCities.add(new LocationModel("4058223", "Amsterdam", "135", "Nederland", "Europa"));
		predefinedCities.add(new LocationModel("4058591", "Eindhoven", "135", "Nederland", "Europa"));
		predefinedCities.add(new LocationModel("4056536", "Groningen", "135", "Nederland", "Europa"));
		predefinedCities.add(new LocationModel("4058065", "Maastricht", "135", "Nederland", "Europa"));
		return predefinedCities;
    }

	private ArrayList<LocationModel> getPredefinedCitiesGermany() {
		ArrayList<LocationModel> predefinedCities = new ArrayList<LocationModel>();	
		predefinedCities.add(new LocationModel("4101095", "Berlin", "134", "Germany", "Europa"));
		predefinedCities.add(new LocationModel("4097519", "München", "134", "Germany", "Europa"));
		predefinedCities.add(new LocationModel("4108170", "Hamburg", "134", "Germany", "Europa"));
		return predefinedCities;
	}
	
	private ArrayList<LocationModel> getPredefinedCitiesUK() {
		ArrayList<LocationModel> predefinedCities = new ArrayList<LocationModel>();	
		predefinedCities.add(new LocationModel("4163337", "London", "165", "Great Britain", "Europa"));
		predefinedCities.add(new LocationModel("4394257", "Birmingham", "165", "Great Britain", "Europa"));
		predefinedCities.add(new LocationModel("4409934", "Glasgow", "165", "Great Britain", "Europa"));
		return predefinedCities;
	}
	
	private ArrayList<LocationModel> getPredefinedCitiesPoland() {
		ArrayList<LocationModel> predefinedCities = new ArrayList<LocationModel>();	
		predefinedCities.add(new LocationModel("4079775", "Warszawa", "129", "Polska", "Europa"));
		predefinedCities.add(new LocationModel("4080753", "Kraków", "129", "Polska", "Europa"));
		predefinedCities.add(new LocationModel("4080759", "Łódź", "129", "Polska", "Europa"));
		return predefinedCities;
	}
	
	private ArrayList<LocationModel> getPredefinedCitiesFrance() {
		ArrayList<LocationModel> predefinedCities = new ArrayList<LocationModel>();	
		predefinedCities.add(new LocationModel("4266446", "Paris", "168", "France", "Europa"));
		predefinedCities.add(new LocationModel("4285459", "Marseille", "168", "France", "Europa"));
		predefinedCities.add(new LocationModel("4284709", "Lyon", "168", "France", "Europa"));
		return predefinedCities;
	}
	
	/**
	 * isActive is cleared first so the subscription receiver ignores broadcasts from here on. The
	 * current location, map and update times are then committed, and location updates stop before
	 * the superclass pauses.
	 */
	@Override
	protected void onPause() {
		isActive = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPurchaseAlertReceiver);
		Editor editor = sPreferences.edit();
		editor.putString(CURRENT_CITY_TAG, sCurrentLocation.getCityName());
		editor.putString(CURRENT_COUNTRY_TAG, sCurrentLocation.getCountryName());
		editor.putString(CURRENT_CITY_ID_TAG, sCurrentLocation.getCityID());
		editor.putString(CURRENT_COUNTRY_ID_TAG, sCurrentLocation.getCountryID());
		editor.putString(CURRENT_CONTINENT_TAG, sCurrentLocation.getContinentName());
		editor.putBoolean(CURRENT_PREFERRED_TAG, sCurrentLocation.isPreferred());
		editor.putString(MAP_TAG, sCurrentMap);
		editor.putLong(LAST_LONG_UPDATE_TAG, LAST_LONG_UPDATE);
		editor.putLong(LAST_SHORT_UPDATE_TAG, LAST_SHORT_UPDATE);
		editor.commit();

		LocationHandler.removeUpdates();
		super.onPause();
	}

	/**
	 * Sets isActive and re-registers the location listeners and the purchase alert receiver that
	 * onPause removed. ForecastActivity logs its own measurement code and every other screen logs
	 * the shared one, and then the subscription check, crash check and language check run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		isActive = true;
		LocationHandler.registerLocationListeners();
		LocalBroadcastManager.getInstance(this).registerReceiver(mPurchaseAlertReceiver, new IntentFilter("purchase-alert-event"));
		if (this instanceof ForecastActivity) {
			MeasurementHelper.logIVW(IOLEventType.ViewAppeared, "fol_wetter_aa_1-1-1-1-2-1-2-21");
			MeasurementHelper.logADMS(this, "fol_wetter_aa_1-1-1-1-2-1-2-21");
			
		}
		else {
			MeasurementHelper.logIVW(IOLEventType.ViewAppeared, "fol_wetter_aa_1-1-1-2-2-1-2-1");
			MeasurementHelper.logADMS(this, "fol_wetter_aa_1-1-1-2-2-1-2-1");
		}
		showSubscriptionAlert();
		checkForCrashes();
		checkLanguage();
	}
	
	/**
	 * Forces Dutch for APP_WEERONLINE and German for APP_FOCUS on every resume. Subclasses may
	 * override this because it is protected.
	 */
	protected void checkLanguage() {
		if(MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_WEERONLINE)) {
			changeAppLanguage("nl");
		} else if(MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_FOCUS)) {
			changeAppLanguage("de");
		} else if(MyApplication.APP_IDENTIFIER.equals(MyApplication.APP_METEOVISTA)) {
			// keep the default language
		}
	}
	
	private void checkForCrashes() {
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	}

	private void checkForUpdates() {
	}

	/**
	 * Fetches recreation types off the main thread. onPostExecute appends two local types whose
	 * IDs are the list size at the time each is added: with 8 fetched types they get "8" and "9".
	 * Only then is the list cached and published. A null result leaves sRecreationTypes null, so a
	 * later onCreate fetches again.
	 */
	class GetRecreationTypes extends AsyncTask<Void, Void, ArrayList<RecreationTypeModel>> {

		@Override
		protected ArrayList<RecreationTypeModel> doInBackground(Void... params) {
			return APIHelper.getRecreationTypes(AbstractActivity.this, sFormat);
		}

		@Override
		protected void onPostExecute(ArrayList<RecreationTypeModel> result) {
			super.onPostExecute(result);
			if (result != null) {
				result.add(new RecreationTypeModel(result.size() + "", getString(R.string.hayfever), "Hooikoorts"));
				result.add(new RecreationTypeModel(result.size() + "", getString(R.string.uv_index), "Zonkracht"));
				saveArrayList(AbstractActivity.this, result, RECREATION_TYPES_FILENAME);
				sRecreationTypes = result;
			}
		}
	}
	
	/**
	 * Fetches weather symbols the same way, then caches and publishes them; a null result leaves
	 * the field null.
	 */
	class GetWeatherSymbols extends AsyncTask<Void, Void, ArrayList<WeatherSymbolModel>> {

		@Override
		protected ArrayList<WeatherSymbolModel> doInBackground(Void... params) {
			return APIHelper.getWeatherSymbols(AbstractActivity.this, sFormat);
		}

		@Override
		protected void onPostExecute(ArrayList<WeatherSymbolModel> result) {
			super.onPostExecute(result);
			if (result != null) {
				saveArrayList(AbstractActivity.this, result, WEATHER_SYMBOLS_FILENAME);
				sWeatherSymbols = result;
			}
		}
	}

	/**
	 * Defaults: a Y offset of 0, photo Wi-Fi setting true and Facebook setting false. Each of
	 * these helpers dereferences sPreferences, so an onCreate must have run first.
	 */
	public static int getYOffset() {
		return sPreferences.getInt(Y_OFFSET_TAG, 0);
	}

	public static boolean getPhotoSettingsWiFi() {
		return sPreferences.getBoolean(PHOTO_SETTINGS_WIFI, true);
	}
	public static void savePhotoSettingsWiFi(boolean value) {
		Editor editor = sPreferences.edit();
		editor.putBoolean(PHOTO_SETTINGS_WIFI, value);
		editor.commit();
	}

	public static boolean getPhotoSettingsFB() {
		return sPreferences.getBoolean(PHOTO_SETTINGS_FB, false);
	}
	public static void savePhotoSettingsFB(boolean value) {
		Editor editor = sPreferences.edit();
		editor.putBoolean(PHOTO_SETTINGS_FB, value);
		editor.commit();
	}

	public static void saveYOffset(int offsetY) {
		Editor editor = sPreferences.edit();
		editor.putInt(Y_OFFSET_TAG, offsetY);
		editor.commit();
	}

	/**
	 * Logs the base activity class of each of up to 20 running tasks.
	 */
	public void logBackStack() {
		List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(20);
		String log = "";
		for (ActivityManager.RunningTaskInfo task : taskInfo) {
			log += "\n " + task.baseActivity.getClassName();
		}
		log += "\n -----------------------------------------------------------------";
		Log.d("BACK_STACK", log);
	}

	/**
	 * An IllegalStateException from the superclass back handling is logged and swallowed instead
	 * of ending the app.
	 */
	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
		}
		catch (IllegalStateException ex) {
			Log.d("WEERONLINE", "AbstractActivity.onBackPressed(): " + ex.getMessage());
		}
	}

	/**
	 * Created on first use and only in debuggable builds; it maps a tag to its start time.
	 */
	private HashMap<String, Long>	mTimerList	= null;

	/**
	 * Tests the FLAG_DEBUGGABLE bit of the application flags.
	 */
	public boolean isDebuggable() {
		return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * Starting the same tag again overwrites its start time. In non-debuggable builds this and
	 * logTime do nothing.
	 */
	public void startTimer(String tag) {
		if (isDebuggable()) {
			if (mTimerList == null) {
				mTimerList = new HashMap<String, Long>();
			}
			mTimerList.put(tag, SystemClock.uptimeMillis());
		}
	}

	/**
	 * Logs the milliseconds since startTimer, then removes the tag, so a second logTime for it
	 * reports that no timer was started.
	 */
	public void logTime(String tag) {
		if (isDebuggable()) {
			if (mTimerList != null && mTimerList.containsKey(tag)) {
				Log.d("TIMER", tag + ": " + (SystemClock.uptimeMillis() - mTimerList.get(tag)));
				mTimerList.remove(tag);
			}
			else {
				Log.d("TIMER", "Timer was not started for: " + tag);
			}
		}
	}
	
	/**
	 * Scans the whole list and the last symbol with a matching code wins; when no code matches,
	 * the result is null.
	 */
	public static String getWeatherDescription(String code) {
		String res = null;
		// Until the symbol list has been downloaded, the description stored with the symbol is used.
		if (sWeatherSymbols == null) {
			return WeerOnlineDataStorage.getInstance().getShareWeatherDescription(code);
		}
		for(WeatherSymbolModel w : sWeatherSymbols) {
			if(w.getWeatherSymbolCode().equals(code)) {
				res = w.getDescription();
			}
		}
		return res;
	}

	/**
	 * Models live in an "UploadImageModels" folder in the external files directory. Position 0
	 * marks a new model, which gets the file count plus one: with 3 files it becomes position 4
	 * and is written to UploadImageModel_4.ser. With 5 files a new model is refused and false is
	 * returned, while a stored model, say position 3, still overwrites its own file.
	 */
	public static boolean saveModel(Context context, UploadImageModel model) {
		boolean result = false;
		if (context.getExternalFilesDir(null) != null) {
			try {
				String folderName = context.getExternalFilesDir(null).getCanonicalPath() + File.separator + UploadImageModel.class.getSimpleName() + "s";
				File uploadFolder = new File(folderName);

				boolean folderPresent = true;
				if (!uploadFolder.exists()) {
					folderPresent = uploadFolder.mkdirs();
				}
				if (folderPresent) {
					int position = model.getQueuePosition();
					// Every file in the folder counts, whatever its name.
					int countOfFile = uploadFolder.listFiles().length;
					// A stored model keeps its place; a new one needs a free place in the queue.
					if(position != 0 || countOfFile < MAX_UPLOAD_QUEUE_SIZE) {
						if (position == 0) {
							++countOfFile;
							model.setQueuePosition(countOfFile);
						}
						String name = UploadImageModel.class.getSimpleName() + "_" + model.getQueuePosition() + ".ser";
						saveObject(context, model, name, folderName);
						result = true;
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads UploadImageModel_1.ser up to UploadImageModel_N.ser, where N is the number of files,
	 * without the age check: 3 files means positions 1, 2 and 3. A file that is missing or holds
	 * another type is skipped. The list is empty when storage or the folder is absent.
	 */
	public static ArrayList<UploadImageModel> restoreUploadImageModels(Context context) {
		ArrayList<UploadImageModel> result = new ArrayList<UploadImageModel>();
		File fileDir = context.getExternalFilesDir(null);
		try {
			if (fileDir != null) {
				String folderName = context.getExternalFilesDir(null).getCanonicalPath() + File.separator + UploadImageModel.class.getSimpleName() + "s";
				File uploadFolder = new File(folderName);
				if (uploadFolder.exists()) {
					for (int i = 0; i < uploadFolder.listFiles().length; i++) {
						String name = UploadImageModel.class.getSimpleName() + "_" + (i + 1) + ".ser";
						Object object = loadObject(context, name, folderName, false);
						if (object instanceof UploadImageModel) {
							result.add((UploadImageModel) object);
						}
					}
					return result;
				}
			}
		}
		catch (IOException | ClassCastException e) {
		}
		return result;
	}

	public static int getImageForSend(Context context) {
		ArrayList<UploadImageModel> uploadImageModels = restoreUploadImageModels(context);
		return getImageForSend(context, uploadImageModels);
	}

	/**
	 * Counts models not yet sent: with 3 models of which 1 was sent, the result is 2.
	 */
	public static int getImageForSend(Context context, ArrayList<UploadImageModel> uploadImageModels) {
        int result = 0;
        Iterator<UploadImageModel> iterator = uploadImageModels.iterator();
        while (iterator.hasNext()) {
            UploadImageModel uploadImageModel = iterator.next();
            if (!uploadImageModel.isWasSent()) {
                result++;
            }
        }
        return result;
    }

	/**
	 * Optionally cancels the running upload, then deletes every file in the upload folder, so the
	 * next new model saved gets position 1.
	 */
	public static void clearImageQueue(Context context,boolean isCanselRequest) {
		if (isCanselRequest) {
			APIHelper.cancelImageUpload(context, null, null);
		}
		File folderDir = context.getExternalFilesDir(null);
		try {
			if (folderDir != null) {
				String folderName = context.getExternalFilesDir(null).getCanonicalPath() + File.separator + UploadImageModel.class.getSimpleName() + "s";
				File uploadFolder = new File(folderName);
				if (uploadFolder.exists()) {
					for(File file : uploadFolder.listFiles()) {
						file.delete();
					}
				}
			}
		}
		catch (IOException  ex) {
		}
	}
}
