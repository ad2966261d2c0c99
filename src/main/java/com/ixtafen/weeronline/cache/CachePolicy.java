/*
 * Tracks, for each cache category, when data was last produced and when the next update is
 * expected, keeps both times in SharedPreferences, and deletes the category's cached files.
 * Construction creates the category folder and starts RestoreValue. RestoreValue loads the stored
 * times or sets defaults, saves them when defaulted, then starts LoadPolicyFromServer, which
 * refreshes them from the API for rainradar and MOS. removeCachedData runs DeleteCacheFiles; when
 * it finishes it cascades to related policies and calls updateProperties, which moves the times
 * forward, saves them and queries the server again.
 */
package com.ixtafen.weeronline.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtafen.weeronline.RunDateTimeModel;
import com.ixtafen.weeronline.network.APIHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class CachePolicy {
    public enum CachePolicyType {
        CachePolicyTypeUnknown,
        CachePolicyTypeRainradar,
        CachePolicyTypeMOS,
        CachePolicyTypeStaticImages,
        CachePolicyTypeDaily
    }

    /**
     * Both times are epoch milliseconds, and 0 means not yet restored or set. Rainradar and MOS
     * keep 0 until a stored or server value arrives, since setDefaultValue ignores them.
     */
    private long m_expectedNextRunDateTime;
    private long m_mostRecentRunDateTime;
    /**
     * Each key gets the enum name appended, e.g.
     * "MOST_RECENT_RUN_DATE_TIME_POLICY_CachePolicyTypeMOS". Renaming an enum constant therefore
     * orphans its stored times and its cache folder.
     */
    private static final String SHARED_PREFS_MOST_RECENT_RUN_DATE_TIME = "MOST_RECENT_RUN_DATE_TIME_POLICY_";
    private static final String SHARED_PREFS_EXPECTED_NEXT_RUN_DATE_TIME = "EXPECTED_NEXT_RUN_DATE_TIME_POLICY_";

    private HashSet<CachePolicy> m_relatedPolicies = null;
    private CachePolicyType m_currentType = null;
    protected Context m_context = null;
    private String m_filePath = null;

    /**
     * m_filePath is set only when external storage is available; otherwise it stays null and
     * DeleteCacheFiles deletes nothing. The times are filled asynchronously, so right after
     * construction they may still be 0.
     */
    public CachePolicy(HashSet<CachePolicy> rPolicies, CachePolicyType type, Context context) {
        m_relatedPolicies = rPolicies;
        m_currentType = type;
        m_context = context;

        try {
            if (context.getExternalFilesDir(null) != null) {
                m_filePath = context.getExternalFilesDir(null).getCanonicalPath() + File.separator + m_currentType.name();

                File path = new File(m_filePath);
                if (!path.exists()) {
                    boolean result = path.mkdirs();
                    Log.d("WEERONLINE", m_currentType.name() + " folder was created: " + result);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Restore cache info
        new RestoreValue(m_context).execute();
    }

    public CachePolicy(CachePolicyType type, Context context) {
        this(null, type, context);
    }

    /**
     * Stays false until both times are non-zero.
     */
    public boolean isPropertyValid() {
        boolean result = (m_expectedNextRunDateTime != 0) && (m_mostRecentRunDateTime != 0);
        return result;
    }

    private void setDefaultValue() {
        // Default values only exist for static images and daily policies
        if ((m_currentType == CachePolicyType.CachePolicyTypeStaticImages) || (m_currentType == CachePolicyType.CachePolicyTypeDaily)) {
            m_mostRecentRunDateTime = System.currentTimeMillis();

            if (m_currentType == CachePolicyType.CachePolicyTypeStaticImages) {
                // Static images expire on the first day of next month
                m_expectedNextRunDateTime = firstDayOfNextMonth();
            } else if (m_currentType == CachePolicyType.CachePolicyTypeDaily) {
                // Daily expire every day at midnight
                m_expectedNextRunDateTime = midnightTomorrow();
            }
        }
    }

    private String getLocalFormateDate(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(new Date(time));
    }

    /**
     * Reads the string as UTC wall-clock time. Paired with getLocalFormateDate it shifts an
     * instant by the local offset: in a UTC+1 zone, 12:00 UTC formats as "13:00" and parses back
     * as 13:00 UTC.
     */
    public static long getLocalDateFromUTC(String time) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = formatter.parse(time);
        return d.getTime();
    }

    /**
     * Calendar.add clamps the day, so 31 January becomes 28 or 29 February before the day is set
     * to 1, and December rolls into January of the next year. Seconds and milliseconds are not
     * reset and keep their current values.
     */
    private long firstDayOfNextMonth() {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0); // we want local midnight
        cal.set(Calendar.MINUTE,0);

        Date firstDayMonth = cal.getTime();
        // For debugging
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Log.d("WEERONLINE", "Today             : " + sdf.format(today));
        Log.d("WEERONLINE", "First Day of Month: " + sdf.format(firstDayMonth));

        return firstDayMonth.getTime();
    }

    /**
     * As in firstDayOfNextMonth, only the hour and minute are zeroed, so the result falls within
     * the first minute after local midnight.
     */
    private long midnightTomorrow() {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0); // we want local midnight
        cal.set(Calendar.MINUTE,0);

        Date tomorrow = cal.getTime();
        // For debugging
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Log.d("WEERONLINE", "Today             : " + sdf.format(today));
        Log.d("WEERONLINE", "Midnight Tomorrow: " + sdf.format(tomorrow));

        return tomorrow.getTime();
    }

    public boolean cacheIsExpired() {
        boolean result = false;

        // For debugging
        String localTime = getLocalFormateDate(System.currentTimeMillis());
        Log.d("WEERONLINE", "Policy: " + m_currentType.name() + " Local time       : " + localTime);
        String expectedTime = getLocalFormateDate(m_expectedNextRunDateTime);
        String recentTime = getLocalFormateDate(m_mostRecentRunDateTime);
        Log.d("WEERONLINE", "Policy: " + m_currentType.name() + " Expected next run: " + expectedTime + " Recent: " + recentTime);

        // The cache counts as expired once now is strictly past the expected next run; an expected
        // time of 0 always counts as expired.
        if ((System.currentTimeMillis() - m_expectedNextRunDateTime > 0)) {
            result = true;
        }

        Log.d("WEERONLINE", "EXPIRED:" + result);
        return result;
    }

    /**
     * Rainradar and MOS keep their previous interval but restart it from now. For example, recent
     * 10:00 and expected 10:15 at a call made at 10:20 become 10:20 and 10:35. If both times are 0
     * the interval is 0, so the expected time equals now. SaveValue is started before
     * LoadPolicyFromServer, which saves again only if the server reports a change.
     */
    private void updateProperties() {
        if ((m_currentType == CachePolicyType.CachePolicyTypeStaticImages) || (m_currentType == CachePolicyType.CachePolicyTypeDaily)) {
            setDefaultValue();
        } else {
            long updateInterval = (m_expectedNextRunDateTime - m_mostRecentRunDateTime);
            m_mostRecentRunDateTime = System.currentTimeMillis();
            m_expectedNextRunDateTime = m_mostRecentRunDateTime + updateInterval;
        }
        new SaveValue(m_context).execute();

        new LoadPolicyFromServer(m_context).execute();
    }

    public void removeCachedData() {
        new DeleteCacheFiles(m_context).execute();
    }

    /**
     * Deletes only regular files directly inside the folder; subfolders and their contents stay.
     */
    private class DeleteCacheFiles extends AsyncTask<Void, Void, Void> {
        public DeleteCacheFiles(Context context) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if ((m_filePath != null) && (!m_filePath.equals(""))) {
                File dir = new File(m_filePath);
                if (dir != null) {
                    // listFiles returns null when the folder is missing or unreadable, and the
                    // loop is then skipped.
                    File[] filenames = dir.listFiles();
                    if (filenames != null) {
                        for (File tmpf : filenames)
                        {
                            if (tmpf.isFile())
                            {
                                tmpf.delete();
                             }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Log.d("WEERONLINE", "All caches of policy " + m_currentType.name() + " was deleted");

            // Runs on the UI thread after deletion. Each related policy starts its own delete,
            // which cascades further down the chain, before this policy's times are moved forward.
            if (m_relatedPolicies != null) {
                 for (CachePolicy relatedCachePolicy : m_relatedPolicies) {
                     relatedCachePolicy.removeCachedData();
                 }
            }

            updateProperties();
        }
    }

    private class LoadPolicyFromServer extends AsyncTask<Long, Void, Boolean> {
        private Context mTaskContext;

        public LoadPolicyFromServer(Context context) {
            mTaskContext = context;
            Log.d("WEERONLINE", "Running LoadPolicyFromServer");
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            Boolean result = false;
            // Only rainradar and MOS query the server. For other types the model stays null and
            // the task returns false.
            RunDateTimeModel runDateTimeModel = null;

            //Get policy data from server
            if (m_currentType == CachePolicyType.CachePolicyTypeRainradar) {
                runDateTimeModel = APIHelper.getRainRadarUpdateTime(mTaskContext, null, null);

            } else if (m_currentType == CachePolicyType.CachePolicyTypeMOS) {
                runDateTimeModel = APIHelper.getMOSUpdateTime(mTaskContext, null);
            }

            //Compare if it differ from the currect value - Update Cache info
            if (runDateTimeModel != null) {
                // An update happens only when the most recent run differs. Both server times then
                // pass through the format-as-local, parse-as-UTC pair, which shifts them by the
                // local UTC offset.
                if (m_mostRecentRunDateTime != runDateTimeModel.getMostRecentRunDateTimeLong()) {
                    //Update Values
                    try {
                        String utcFormatRecentRunDateTime = getLocalFormateDate(runDateTimeModel.getMostRecentRunDateTimeLong());
                        long realRecentRunDateTime = getLocalDateFromUTC (utcFormatRecentRunDateTime);
                        m_mostRecentRunDateTime = realRecentRunDateTime;

                        String utcFormatNextRunDateTime = getLocalFormateDate(runDateTimeModel.getExpectedNextRunDateTimeLong());
                        long realNextRunDateTime = getLocalDateFromUTC (utcFormatNextRunDateTime);
                        m_expectedNextRunDateTime = realNextRunDateTime;
                    } catch (ParseException e) {
                        Log.d("WEERONLINE", "Problem with converting date" + e.toString());
                    }

                    result = true;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (result) { //Save if something was changed
                new SaveValue(m_context).execute();
            }
        }
    }

    private class SaveValue extends AsyncTask<Long, Void, Boolean> {
        private Context mTaskContext;

        public SaveValue(Context context) {
            mTaskContext = context;
            Log.d("WEERONLINE", "Running SaveValue");
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            Boolean result = true;

            // All policies share one preferences file, and the type name in each key keeps their
            // values apart. commit blocks until written, on this background thread.
            SharedPreferences prefs = mTaskContext.getSharedPreferences("SHARED_PREFS_WEERONLINE_DATASTORAGE",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(SHARED_PREFS_MOST_RECENT_RUN_DATE_TIME + m_currentType.name(), m_mostRecentRunDateTime);
            editor.putLong(SHARED_PREFS_EXPECTED_NEXT_RUN_DATE_TIME + m_currentType.name(), m_expectedNextRunDateTime);
            editor.commit();

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
        }
    }

    private class RestoreValue extends AsyncTask<Long, Void, Boolean> {
        private Context mTaskContext;

        public RestoreValue(Context context) {
            mTaskContext = context;
            Log.d("WEERONLINE", "Running RestoreValue");
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            Boolean result = false;
            SharedPreferences prefs = mTaskContext.getSharedPreferences("SHARED_PREFS_WEERONLINE_DATASTORAGE",
                    Context.MODE_PRIVATE);
            m_mostRecentRunDateTime = prefs.getLong(SHARED_PREFS_MOST_RECENT_RUN_DATE_TIME + m_currentType.name(), 0);
            m_expectedNextRunDateTime = prefs.getLong(SHARED_PREFS_EXPECTED_NEXT_RUN_DATE_TIME + m_currentType.name(), 0);

            // Both values being zero means nothing was stored for this type, so defaults are set.
            // For rainradar and MOS the values stay 0 but are still saved.
            if (m_mostRecentRunDateTime == 0 && m_expectedNextRunDateTime == 0) {
                setDefaultValue();
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (result) { //So after this we have something to save - default value
                new SaveValue(m_context).execute();
            }

            // The server refresh starts whether or not defaults were used, after any save has been
            // queued.
            new LoadPolicyFromServer(mTaskContext).execute();
        }
    }

    /**
     * Returns null when external storage was unavailable at construction.
     */
    public String getFilePath() {
        return m_filePath;
    }
}
