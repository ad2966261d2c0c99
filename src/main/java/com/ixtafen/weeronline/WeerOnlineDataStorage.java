/*
 * Keeps a prebuilt SQLite database, shipped in the app's assets, as a file on external storage and
 * serves location, city name and weather symbol lookups from it through a single shared instance.
 * On construction the file is copied from assets when it is absent or when the version stored in
 * shared preferences differs from DATABASE_VERSION, and saved locations are carried over into the
 * new copy. Every accessor opens its own handle on the shared db field and closes it before
 * returning, under the instance lock. A refresh chain runs as successive AsyncTasks:
 * checkUpdateTime, NextUpdateTimeFetcher, DeleteFiles, getFavoritesData, then GetWeatherDetails
 * and Load48HoursForecast once per location, with isRefreshingData set for the length of the
 * chain.
 */
package com.ixtafen.weeronline;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.ixtafen.weeronline.cache.CacheManager;
import com.ixtafen.weeronline.network.APIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class WeerOnlineDataStorage extends SQLiteOpenHelper  {

    // Global
    private static String sFilePath = "";
    /**
     * Set to true when a DeleteFiles task is constructed and cleared only when Load48HoursForecast
     * finishes the last location of the chain.
     */
    private static boolean isRefreshingData = false;

    // Database Version
    private static final int DATABASE_VERSION = 3;

    /**
     * Holds the DATABASE_VERSION of the last completed copy. For example, a stored 2 against the
     * current 3 makes checkDataBase return false, and the file is copied again.
     */
    private static final String SHARED_PREFS_VERSION_KEY = "DATABASE_VERSION";
    /**
     * Both update times are epoch milliseconds, written together by NextUpdateTimeFetcher once the
     * server reports a new run.
     */
    private static final String SHARED_PREFS_NEXT_UPDATE_TIME = "SHARED_PREFS_NEXT_UPDATE_TIME";
    private static final String SHARED_PREFS_LAST_UPDATE_TIME = "SHARED_PREFS_LAST_UPDATE_TIME";

    // Database path on device
    public static final String DATABASE_PATH = "/Android/data/com.ixtafen.weeronline/content/databases";
    /**
     * The same name is used for the asset that is read and for the file written under
     * DATABASE_PATH.
     */
    private static final String DATABASE_NAME = "weeronline.jpg";

    // Table names
    private static final String TABLE_LOCATIONS = "locations";
    private static final String TABLE_CITIES = "cities";
    private static final String TABLE_COUNTRIES = "countries";
    private static final String TABLE_SYMBOLS = "symbols";

    // Columns locations table
    private static final String KEY_ID = "_id";
    private static final String KEY_CITY_ID = "city_id";
    private static final String KEY_CITY_NAME = "city_name";
    private static final String KEY_COUNTRY_ID = "country_id";
    private static final String KEY_COUNTRY_NAME = "country_name";
    private static final String KEY_CONTINENT_NAME = "continent_name";
    private static final String KEY_PREFERRED = "preferred";

    // Columns cities table
    private static final String KEY_AREA_ID = "area_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_COUNTRY_AREA_ID = "country_area_id";

    // Columns symbols table
    private static final String KEY_SYMBOL_CODE = "code";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_SYMBOL_DESCRIPTION = "description";

    // Instance
    private static WeerOnlineDataStorage instance;

    /**
     * The only handle used by the accessors. open() replaces it and close() nulls it, so its value
     * is meaningful only between those two calls inside one synchronized method.
     */
    private SQLiteDatabase db = null;
    protected Context mContext = null;

    /**
     * Built lazily by getOptions() and then shared by every bitmap decode in this class.
     */
    private static BitmapFactory.Options mOptions = null;

    // Private constructor
    private WeerOnlineDataStorage(Context context) {
        // The helper is registered under DATABASE_NAME, but the accessors open the
        // external-storage file by its full path rather than through getReadableDatabase or
        // getWritableDatabase.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Runs before sFilePath is set, so the copy step does not depend on the app-specific files
        // directory.
        createDataBase();
        // sFilePath is static, so it is resolved only once per process. It stays empty when
        // getExternalFilesDir returns null or the canonical path fails, and DeleteFiles then
        // deletes nothing.
        if (sFilePath.equals("")) {
            try {
                File f = context.getExternalFilesDir(null);
                if (f != null) {
                    sFilePath = f.getCanonicalPath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CacheManager.getInstance(mContext);
    }

    /**
     * Returns null until getInstance(Context) has created the instance.
     */
    public static WeerOnlineDataStorage getInstance() {
        return instance;
    }

    /**
     * Only the context passed on the first call is stored. Contexts passed on later calls are
     * ignored.
     */
    public static WeerOnlineDataStorage getInstance(Context ctx) {
        if (instance == null) {
            instance = new WeerOnlineDataStorage(ctx);
        }
        return instance;
    }

    /**
     * Closes any earlier handle first, so a call made while another handle is open simply replaces
     * it.
     */
    public synchronized void open(int mode)
    {
        // Open in mode 0 (READWRITE) or 1 (RDONLY)
        close();
        try {
            // Every accessor goes through open() and close(), so at most one handle is open at a
            // time. If opening fails, db stays null because close() has already cleared it, and
            // each accessor then answers as for an empty database.
            db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().getAbsolutePath()+DATABASE_PATH+"/"+DATABASE_NAME, null, mode|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLException e) {
            Log.e("WEERONLINE", "SQLiteDatabase failed opening.");
        }
    }

    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }

        // Also closes the helper's own database, if SQLiteOpenHelper opened one.
        super.close();
    }

    /**
     * Create database; if db doesn't exists, copy it.
     */
    public synchronized void createDataBase() {

        // False covers three cases: a missing file, a file that cannot be opened, and a stale
        // version number.
        boolean dbExist = checkDataBase();

        if (!dbExist) {
            try {
                copyDataBase();
            } catch (IOException e) {
                // The IOException is rethrown as an Error, so a failed copy propagates out of the
                // constructor and getInstance(Context).
                throw new Error("Error copying database");
            } finally {
                // Clears the handle that getLocations may have opened on the old file while
                // copyDataBase was saving favorites.
                close();
            }
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    public synchronized boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        // Return false if file is of old version
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        // The default of 0 never equals DATABASE_VERSION, so on a first install the file is always
        // copied.
        int version = prefs.getInt(SHARED_PREFS_VERSION_KEY, 0);
        if (version != DATABASE_VERSION) return false;

        try {
            String myPath = Environment.getExternalStorageDirectory().getAbsolutePath()+DATABASE_PATH+"/"+DATABASE_NAME;
            // The file is opened read-only only to prove it is a readable database. It is closed
            // again immediately.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            // Database doesn't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies your database from your local assets-folder to the database file on external storage,
     * from where it can be accessed and handled. This is done by transferring byte stream.
     */
    private synchronized void copyDataBase() throws IOException {

        // Write a file to external storage card
        String state = Environment.getExternalStorageState();

        // getExternalStorageDirectory
        File sdcard = Environment.getExternalStorageDirectory();

        // When external storage is not mounted, nothing is copied and no version is written, so
        // the next check tries the copy again.
        if (sdcard != null && Environment.MEDIA_MOUNTED.equals(state)) {

            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+DATABASE_PATH+"/"+DATABASE_NAME);

            ArrayList<LocationModel> locations = null;
            // The old file's locations are read before deletion so that they can be inserted into
            // the fresh copy afterwards.
            if (f.exists()) {
                // save favorites!
                locations = (ArrayList<LocationModel>)getLocations();
            }

            // Removes the stale file, so the copied asset does not mix with old contents.
            f.delete();

            // Open your local db as the input stream
            InputStream myInput = mContext.getAssets().open(DATABASE_NAME);

            // Path to the just created empty db
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+DATABASE_PATH);
            // Creates the whole DATABASE_PATH chain under external storage on the first copy.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File nfile = new File(dir, DATABASE_NAME);
            if (!nfile.exists()) {
                nfile.createNewFile();
            }

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(nfile, false); // false means, overwrite file

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop. Each pass writes only
            // the bytes actually read.
            while ((length = myInput.read(buffer)) > 0)
            {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            // Write version
            SharedPreferences prefs = mContext.getSharedPreferences(Constants.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The version is written only after the streams close without an exception. An
            // interrupted copy therefore leaves the old or absent version, and the copy is retried
            // on the next start.
            editor.putInt(SHARED_PREFS_VERSION_KEY, DATABASE_VERSION);
            editor.commit();

            // save favorites!
            if (locations != null)
                setLocations(locations);
        }
    }

    /**
     * Decodes to ARGB_8888. The options object is shared, so changing its fields affects every
     * later decode.
     */
    public static BitmapFactory.Options getOptions() {
        if (mOptions == null) {
            mOptions = new BitmapFactory.Options();
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            mOptions.inInputShareable = true;
            mOptions.inPurgeable = true;
        }
        return mOptions;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Delegates to the same copy-if-needed logic the constructor uses.
        createDataBase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Formats in the device's default time zone using the pattern shown, for example to log or
     * display stored millisecond timestamps.
     */
    private String formatDateTime(long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return format.format(cal.getTime());
    }

    // Call this method to check for necessary update
    public void checkUpdateTime(Context ctx) {
        // Reads the instance's own context preferences. ctx is passed on only to the background
        // task.
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        // Both default to 0 when no fetch has ever succeeded, so the first call always starts a
        // fetch.
        long nextUpdateTime = prefs.getLong(SHARED_PREFS_NEXT_UPDATE_TIME, 0);
        long lastUpdateTime = prefs.getLong(SHARED_PREFS_LAST_UPDATE_TIME, 0);
        long timeNow = System.currentTimeMillis();
        // Only update if we know next update time has passed
        if (nextUpdateTime < timeNow) {
            // Passes the stored last-run time, so the task can tell whether the server reports a
            // newer run.
            new NextUpdateTimeFetcher(ctx).execute(new Long[]{lastUpdateTime});
        }
    }

    /**
     * Returns true only when the server's most recent run time differs from the one passed in. In
     * that case it also stores the new last and next times.
     */
    private class NextUpdateTimeFetcher extends AsyncTask<Long, Void, Boolean>
    {
        private Context mTaskContext;
        long mPrevUpdateTime = 0;
        public NextUpdateTimeFetcher(Context ctx) {
            mTaskContext = ctx;
            Log.d("FONSO", "Running NextUpdateTimeFetcher");
        }

        @Override
        protected Boolean doInBackground(Long... timestamp) {
            boolean result = false;
            // Without a timestamp argument the task ends with false and no network request is
            // made.
            if (timestamp != null && timestamp.length >= 1) {
                mPrevUpdateTime = timestamp[0];
            } else {
                return false;
            }
            // A null model, for example after a failed request, leaves the stored times unchanged
            // and the result false.
            RunDateTimeModel runModel = APIHelper.getMOSUpdateTime(mTaskContext, null);
            if (runModel != null) {
                // Example: stored last time 1000 and server time 1000 means nothing is written and
                // false is returned. A server time of 2000 stores 2000 and the server's expected
                // next time, and returns true.
                if (mPrevUpdateTime != runModel.getMostRecentRunDateTimeLong()) {
                    // Only write if time has passed
                    SharedPreferences prefs = mTaskContext.getSharedPreferences(Constants.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(SHARED_PREFS_LAST_UPDATE_TIME, runModel.getMostRecentRunDateTimeLong());
                    editor.putLong(SHARED_PREFS_NEXT_UPDATE_TIME, runModel.getExpectedNextRunDateTimeLong());
                    editor.commit();
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isUpdateNeeded) {
            super.onPostExecute(isUpdateNeeded);
            // Runs on the UI thread. Only a detected new run starts the file deletion, and the
            // rest of the refresh chain follows from that deletion.
            if (isUpdateNeeded) {
                new DeleteFiles(mTaskContext).execute();
            }
        }
    }

    // Download new data
    public void getFavoritesData(Context ctx, List<LocationModel> locations) {
        // A null or empty list starts no task, so no weather data is fetched.
        if (locations != null && locations.size() > 0) {
            Log.d("FONSO", "starting GetWeatherDetails");
            // The chain always starts at the first location. Each task then hands the same list
            // and the next index to its successor.
            new GetWeatherDetails(ctx, locations, 0).execute();
        } else {
            Log.d("FONSO", "sCities was empty");
        }
    }

    // Delete all files in private storage.
    class DeleteFiles extends AsyncTask<Void, Void, Void> {

        private Context mTaskContext;

        public DeleteFiles(Context ctx) {
            mTaskContext = ctx;
            // The flag is set on construction, on the caller's thread, before any file is deleted.
            isRefreshingData = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty sFilePath skips deletion entirely, but onPostExecute still continues the
            // chain.
            if (!sFilePath.equals("")) {

                File fileList = null;
                try {
                    fileList = new File(sFilePath);
                    if (fileList == null) {
                        // This should never really occurr...
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }
                // listFiles returns null when the path is not a directory or cannot be read. In
                // that case nothing is deleted.
                File[] filenames = fileList.listFiles();
                if (filenames == null) {
                    return null;
                }

                for (File tmpf : filenames)
                {
                    // Only plain files are deleted. Subdirectories and their contents are left in
                    // place.
                    if (tmpf.isFile())
                    {
                        tmpf.delete();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Continues with the activity's shared city list, so the chain refetches data for
            // whatever locations that list holds at this moment.
            Log.d("FONSO", "All files deleted");
            // Next step in update chain
            WeerOnlineDataStorage.getInstance(mTaskContext).getFavoritesData(mTaskContext, AbstractActivity.sCities);
        }

    }

    /**
     * Fetches and saves one data set for the location at mIndex, then starts Load48HoursForecast
     * for the same index.
     */
    class GetWeatherDetails extends AsyncTask<Void, Void, ArrayList<DayModel>> {

        private List<LocationModel> mLocations;
        private Context mTaskContext;
        private int mIndex;

        GetWeatherDetails(Context ctx, List<LocationModel> locations, int index) {
            this.mLocations = locations;
            this.mTaskContext = ctx;
            this.mIndex = index;
        }

        @Override
        protected ArrayList<DayModel> doInBackground(Void... params) {
            ArrayList<DayModel> result = null;
            AppStatus appStatus = AppStatus.getInstance(this.mTaskContext);
            // When the device is offline or the index is past the end of the list, the result is
            // null. The chain then stops here and isRefreshingData is left unchanged.
            if (appStatus.isConnected() && mLocations.size() > mIndex)
                result = APIHelper.getWeatherDetails(mTaskContext, AbstractActivity.sFormat, mLocations.get(mIndex).getCityID(), "1D", "0", "13");
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<DayModel> weatherDetails) {
            super.onPostExecute(weatherDetails);
            // The size is checked again on the UI thread because the list is the caller's object
            // and it is read again after the background step.
            if (weatherDetails != null && mLocations.size() > mIndex) {
                // Saved under a key that includes the city id, so each location keeps its own
                // entry.
                AbstractActivity.saveArrayList(mTaskContext, weatherDetails, "weatherdetails12h_"+mLocations.get(mIndex).getCityID());
                // Continue chain
                new Load48HoursForecast(mTaskContext, mLocations, mIndex).execute();
            }
        }

    }

    // get next 48 hours forecast
    class Load48HoursForecast extends AsyncTask<Void, Void, ArrayList<DayModel>> {
        private List<LocationModel> mLocations;
        private Context mTaskContext;
        private int mIndex;

        public Load48HoursForecast(Context ctx, List<LocationModel> locations, int index) {
            this.mLocations = locations;
            this.mTaskContext = ctx;
            this.mIndex = index;
        }

        @Override
        protected ArrayList<DayModel> doInBackground(Void... params) {
            ArrayList<DayModel> result = null;
            AppStatus appStatus = AppStatus.getInstance(this.mTaskContext);
            if (appStatus.isConnected() && this.mLocations.size() > mIndex)
                result = APIHelper.getWeatherDetails(mTaskContext, AbstractActivity.sFormat, mLocations.get(mIndex).getCityID(), "3H", "0", "47");
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<DayModel> weatherDetails) {
            super.onPostExecute(weatherDetails);
            // Unlike GetWeatherDetails, a null result here only skips the save. The chain still
            // moves on to the next location.
            if (weatherDetails != null && mLocations.size() > mIndex)
                AbstractActivity.saveArrayList(mTaskContext, weatherDetails, "weatherdetails48h_"+mLocations.get(mIndex).getCityID());
            // Call it again for next place, if there any left
            if (this.mLocations.size() > (mIndex+1)) {
                // Example: with 3 locations, index 0 starts index 1 and index 1 starts index 2. At
                // index 2 the check 3 > 3 fails and the flag is cleared.
                new GetWeatherDetails(mTaskContext, mLocations, ++mIndex).execute();
            } else {
                isRefreshingData = false;
            }
        }

    }

    // Unused
    // Getting & updating the images here
    class UpdateWeatherDigitsSymbols extends AsyncTask<Void, Void, ArrayList<WeatherSymbolModel>> {
        /**
         * Shadows the outer instance's mContext inside this task.
         */
        Context mContext = null;

        public UpdateWeatherDigitsSymbols(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected ArrayList<WeatherSymbolModel> doInBackground(Void... params) {
            // Each symbol's image is downloaded and passed to insertSymbol, which inserts a new
            // row or overwrites the existing one. Symbols whose download returns null are skipped.
            ArrayList<WeatherSymbolModel> uvSymbols = APIHelper.getUVIndexSymbols(mContext, "json");
            for (WeatherSymbolModel symbol : uvSymbols) {
                byte[] bmp = APIHelper.getBytesFromImageURL(mContext, symbol.getURL());
                if (bmp != null) {
                    WeerOnlineDataStorage.getInstance(mContext).insertSymbol(symbol.getWeatherSymbolCode(), symbol.getDescription(), bmp);
                }
            }

            ArrayList<WeatherSymbolModel> digits = APIHelper.getWeatherScoreSymbols(mContext, "json");
            for (WeatherSymbolModel symbol : digits) {
                byte[] bmp = APIHelper.getBytesFromImageURL(mContext, symbol.getURL());
                if (bmp != null) {
                    WeerOnlineDataStorage.getInstance(mContext).insertSymbol(symbol.getWeatherSymbolCode(), symbol.getDescription(), bmp);
                }
            }

            return null;
        }
    }

    /**
     * Deletes a location from the database.
     */
    public synchronized void deleteLocation(String city_id)
    {
        open(SQLiteDatabase.OPEN_READWRITE);
        // When the database cannot be opened, nothing is deleted and the call returns silently.
        if (db == null) return;
        // Deletes every row with that city id, not just one.
        db.delete(TABLE_LOCATIONS, KEY_CITY_ID + " = ?", new String[] { city_id });
        close();
    }

    /**
     * Finds a location from the database.
     *
     * @param idRow id row
     * @return LocationModel object
     */
    public synchronized LocationModel getLocation(int idRow) {
        // An empty model is returned when the database cannot be opened or when no row has that
        // _id.
        LocationModel location = new LocationModel();
        open(SQLiteDatabase.OPEN_READONLY);
        if (db == null) return location;
        String[] columns = { KEY_ID, KEY_CITY_ID, KEY_CITY_NAME, KEY_COUNTRY_ID, KEY_COUNTRY_NAME, KEY_CONTINENT_NAME, KEY_PREFERRED };
        // If more than one row matched, the loop would leave the values of the last row in
        // preferred order.
        Cursor c = db.query(false, TABLE_LOCATIONS, columns, KEY_ID+"=?", new String[] { String.valueOf(idRow) }, null, null, KEY_PREFERRED, null);
        if (c.moveToFirst()) {
            do {
                // _id is read as text and parsed to an int.
                location.setID(Integer.parseInt(c.getString(0)));
                location.setCityID(c.getString(1));
                location.setCityName(c.getString(2));
                location.setCountryID(c.getString(3));
                location.setCountryName(c.getString(4));
                location.setContinentName(c.getString(5));
                // preferred is stored as an integer. Any nonzero value counts as preferred.
                if (c.getInt(6) == 0) {
                    location.setPreferred(false);
                } else {
                    location.setPreferred(true);
                }
            } while (c.moveToNext());
        }
        c.close();
        close();
        return location;
    }

    /**
     * Checks if a preferred location exists.
     *
     * @return true or false
     */
    public boolean hasPreferredLocation() {
        boolean result = false;
        ArrayList<LocationModel> arrayList = (ArrayList<LocationModel>)getLocations();
        // This works only because getLocations sorts preferred rows first. The first element is
        // therefore preferred exactly when any row is preferred.
        if (arrayList.size() > 0 && arrayList.get(0).isPreferred()) {
            result = true;
        }
        return result;
    }

    /**
     * Finds all locations from the database.
     * @return list of LocationModel objects
     */
    public synchronized List<LocationModel> getLocations() {
        List<LocationModel> locations = new ArrayList<LocationModel>();
        open(SQLiteDatabase.OPEN_READONLY);
        if (db == null) return locations;
        String[] columns = { KEY_ID, KEY_CITY_ID, KEY_CITY_NAME, KEY_COUNTRY_ID, KEY_COUNTRY_NAME, KEY_CONTINENT_NAME, KEY_PREFERRED };
        // Orders preferred rows first, then by city name. For example, (Utrecht, 0), (Amsterdam,
        // 1), (Breda, 0) come back as Amsterdam, Breda, Utrecht.
        Cursor c = db.query(false, TABLE_LOCATIONS, columns, null, null, null, null, "preferred desc, city_name", null);
        if (c.moveToFirst()) {
            do {
                Log.d("WEERONLINE", c.getString(2) + " / " + c.getInt(6));
                LocationModel location = new LocationModel();
                location.setID(Integer.parseInt(c.getString(0)));
                location.setCityID(c.getString(1));
                location.setCityName(c.getString(2));
                location.setCountryID(c.getString(3));
                location.setCountryName(c.getString(4));
                location.setContinentName(c.getString(5));
                if (c.getInt(6) == 0) {
                    location.setPreferred(false);
                } else {
                    location.setPreferred(true);
                }
                // Adding locations to array list
                locations.add(location);
            } while (c.moveToNext());
        }
        c.close();
        close();
        return locations;
    }

    /**
     * Saves multiple locations to the database in one pass.
     *
     * @param locations LocationModel arraylist
     */
    public void setLocations(ArrayList<LocationModel> locations) {
        // A null list is ignored. Each insert opens and closes its own handle with no shared
        // transaction, so a failure partway leaves the earlier rows inserted.
        if (locations != null) {
            for (Iterator<LocationModel> iter = locations.iterator(); iter.hasNext();) {
                LocationModel model = iter.next();
                insertLocation(model);
            }
        }
    }

    /**
     * Saves a location to the database given a LocationModel object.
     *
     * @param model LocationModel object
     * @return id row
     */
    public synchronized long insertLocation(LocationModel model) {
        // -1 signals failure in three cases: a null model, a database that cannot be opened, and
        // an insert error reported by db.insert.
        if (model == null) {
            // invalid model
            return -1;
        }

        open(SQLiteDatabase.OPEN_READWRITE);
        if (db == null) return -1;

        // Inserting key-value pairs
        ContentValues cv = new ContentValues();
        cv.put(KEY_CITY_ID, model.getCityID());
        cv.put(KEY_CITY_NAME, model.getCityName());
        cv.put(KEY_COUNTRY_ID, model.getCountryID());
        cv.put(KEY_COUNTRY_NAME, model.getCountryName());
        cv.put(KEY_CONTINENT_NAME, model.getContinentName());
        // The boolean is stored as 1 or 0, which matches how getLocations reads it back with
        // getInt.
        cv.put(KEY_PREFERRED, model.isPreferred());

        // Inserting row
        long rowID = db.insert(TABLE_LOCATIONS, null, cv);
        close();
        return rowID;
    }

    /**
     * Updates a location to the database.
     *
     * @param model LocationModel object
     * @return number of rows updated
     */
    public synchronized int updateLocation(LocationModel model) {
        if (model == null) {
            return -1;
        }

        open(SQLiteDatabase.OPEN_READWRITE);
        if (db == null) return -1;

        ContentValues cv = new ContentValues();
        cv.put(KEY_CITY_ID, model.getCityID());
        cv.put(KEY_CITY_NAME, model.getCityName());
        cv.put(KEY_COUNTRY_ID, model.getCountryID());
        cv.put(KEY_COUNTRY_NAME, model.getCountryName());
        cv.put(KEY_CONTINENT_NAME, model.getContinentName());
        cv.put(KEY_PREFERRED, model.isPreferred());

        // Rows are matched by city id, not by _id, so every row with that city id gets the same
        // values. Returns the number of rows changed, or -1 for a null model or an unopened
        // database.
        int rowsUpdated = db.update(TABLE_LOCATIONS, cv, KEY_CITY_ID + " = ?", new String[] { String.valueOf(model.getCityID()) });
        close();
        return rowsUpdated;
    }

    /**
     * Assembles the location name.
     * @param locationID name id
     * @return location name, i.e., Rotterdam, The Netherlands
     */
    public synchronized String getLocationName(String locationID) {
        // An empty string is returned for a null id, a database that cannot be opened, or an id
        // with no matching city.
        String cityName = "";
        if (locationID != null) {
            open(SQLiteDatabase.OPEN_READONLY);
            if (db == null) return cityName;
            // Joins each city to its country by matching the city's country_area_id to the
            // country's area_id. The where clause then selects the city by its own area_id.
            String table_name = TABLE_CITIES+" JOIN "+TABLE_COUNTRIES+" ON "+TABLE_COUNTRIES+"."+KEY_AREA_ID+" = "+TABLE_CITIES+"."+KEY_COUNTRY_AREA_ID;
            Cursor c = db.query(false, table_name, new String[] {TABLE_CITIES+"."+KEY_NAME, TABLE_COUNTRIES+"."+KEY_NAME}, TABLE_CITIES+"."+KEY_AREA_ID + " = ?", new String[] { locationID }, null, null, null, null);
            if (c.moveToFirst()) {
                // like Rotterdam, The Netherlands
                cityName = c.getString(0) + ", " + c.getString(1);
            }
            c.close();
            close();
        }
        return cityName;
    }

    /**
     * Finds a description text for the weather icon given the symbol's ID.
     *
     * @param code symbol id
     * @return weather description string
     */
    public synchronized String getShareWeatherDescription(String code) {
        String weatherDescription = "";
        if (code != null) {
            // Only the first matching symbol row is read. An empty string is returned when there
            // is none.
            open(SQLiteDatabase.OPEN_READWRITE);
            if (db == null) return weatherDescription;
            Cursor c = db.query(false, TABLE_SYMBOLS, new String[] {KEY_SYMBOL_DESCRIPTION}, KEY_SYMBOL_CODE + " = ?", new String[] { code }, null, null, null, null);
            if (c.moveToFirst()) {
                weatherDescription = c.getString(0);
            }
            c.close();
            close();
        }
        return weatherDescription;
    }

    /**
     * Finds weather symbol in DB.
     * @param code symbol id
     * @return Bitmap image
     */
    public synchronized Bitmap getSymbol(String code) {
        // Null is returned for a null code, a database that cannot be opened, a missing row or
        // blob, or bytes that BitmapFactory cannot decode.
        Bitmap bitmap = null;
        if (code != null) {
            open(SQLiteDatabase.OPEN_READONLY);
            if (db == null) return bitmap;
            Cursor cursor = db.query(false, TABLE_SYMBOLS, new String[] {KEY_IMAGE}, KEY_SYMBOL_CODE + " = ?", new String[] { code }, null, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] imageByte = cursor.getBlob(0);
                if (imageByte != null) {
                    bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, WeerOnlineDataStorage.getOptions());
                }
            }
            cursor.close();
            close();
        }
        return bitmap;
    }

    /**
     * Finds a weather symbol in DB.
     * @param code symbol id
     * @return Byte array image
     */
    public synchronized byte[] getSymbolBytes(String code) {
        // Unlike the other accessors, this one does not test db before querying.
        byte[] imageByte = null;
        Cursor c = null;

        {
            open(SQLiteDatabase.OPEN_READONLY);
            try {
                c = db.query(false, TABLE_SYMBOLS, new String[]{KEY_IMAGE}, KEY_SYMBOL_CODE + " = ?", new String[]{code}, null, null, null, null);
                if (c.moveToFirst()) {
                    imageByte = c.getBlob(0);
                }
            } catch (NullPointerException e) {
                Log.d("WEERONLINE", "WeerOnlineDataStorage.getSymbolBytes(): "+e.getMessage());
            }
            if (c != null) {
                c.close();
            }
            close();
        }
        return imageByte;
    }

    /**
     * Inserts a weather symbol into DB. If symbol exists, it is updated.
     * @param weatherSymbolCode symbol id
     * @param weatherSymbolDescription weather description string
     * @param bytes image as byte array
     * @return id row
     */
    public synchronized long insertSymbol(String weatherSymbolCode, String weatherSymbolDescription, byte[] bytes) {
        // On the update path the returned value is the number of rows changed, not a row id. For
        // example, overwriting one existing symbol returns 1.
        long rowID = -1;

        ContentValues values = new ContentValues();
        values.put(KEY_SYMBOL_CODE, weatherSymbolCode);
        values.put(KEY_SYMBOL_DESCRIPTION, weatherSymbolDescription);
        values.put(KEY_IMAGE, bytes);

        // existsSymbol opens and closes its own handle before this method reopens read-write. Both
        // methods are synchronized on the same instance, and the lock is reentrant, so no other
        // accessor can run between the two.
        if (!existsSymbol(weatherSymbolCode)) {
            open(SQLiteDatabase.OPEN_READWRITE);
            if (db != null) rowID = db.insert(TABLE_SYMBOLS, null, values);
        } else {
            open(SQLiteDatabase.OPEN_READWRITE);
            if (db != null) rowID = db.update(TABLE_SYMBOLS, values, KEY_SYMBOL_CODE + " = ?", new String[] { weatherSymbolCode });
        }
        close();

        return rowID;
    }

    /**
     * Checks if a symbol exists in DB.
     * @param code symbol id
     * @return true/false
     */
    public synchronized boolean existsSymbol(String code) {
        boolean exists = false;
        if (code != null) {
            open(SQLiteDatabase.OPEN_READONLY);
            if (db == null) return exists;
            Cursor c = db.query(false, TABLE_SYMBOLS, new String[] {KEY_IMAGE}, KEY_SYMBOL_CODE + " = ?", new String[] { code }, null, null, null, null);
            // Existence means at least one row with that code, whether or not its image column is
            // null.
            exists = (c.getCount() > 0);
            c.close();
            close();
        }
        return exists;
    }

}
