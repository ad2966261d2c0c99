/*
 * Shows a rain radar view, sized as a square the width of the screen, above a pager of daily
 * forecast pages with a circle indicator. On each resume it restores the shared vertical offset,
 * starts the radar animation and loads the forecast for the current location. The forecast comes
 * from internal storage or, when nothing is stored yet, from a background download that also saves
 * it. setupWeatherDetails either fills the pager or shows a toast chosen by the static connection
 * flag. On pause the offset is saved and the animation stopped, and radar images are released when
 * the view is destroyed or the fragment detached.
 */
package com.ixtafen.weeronline.forecast;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;

import java.util.ArrayList;

public class RainRadarFragment extends Fragment {

    /**
     * AsyncTask that downloads weather details data. When finished, the data is sent to
     * setupWeatherDetails and saved to internal storage.
     */
    class LoadWeatherDetails extends AsyncTask<Void, Void, ArrayList<DayModel>> {

        /**
         * Only its application context is used, both for the connectivity check and for the API
         * call and the save.
         */
        private Context mContext;

        LoadWeatherDetails(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected ArrayList<DayModel> doInBackground(Void... params) {
            ArrayList<DayModel> result = null;
            // With no connection the result stays null and the flag is false, so
            // setupWeatherDetails shows the no-internet toast instead of the no-information one.
            if (AppStatus.getInstance(mContext.getApplicationContext()).isConnected()) {
                INTERNET_CONNECTION = true;
                // The format and city come from static state in AbstractActivity; the three string
                // arguments are passed through unchanged.
                result = APIHelper.getWeatherDetails(mContext.getApplicationContext(),
                        AbstractActivity.sFormat,
                        AbstractActivity.sCurrentLocation.getCityID(), "1D", "0", "13");
            } else {
                INTERNET_CONNECTION = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<DayModel> result) {
            super.onPostExecute(result);
            // Only a non-null result is saved, so a failed download is never stored and the next
            // resume tries again.
            if (result != null) {
                setupWeatherDetails(result);
                // This uses whichever file name the most recent loadWeatherDetails call built, and
                // that call's next run reads this file instead of downloading.
                AbstractActivity.saveArrayList(mContext.getApplicationContext(), result,
                        WEATHER_DETAILS_FILENAME);
            } else {
                setupWeatherDetails(null);
            }
        }
    }

    private static final String BYTES_KEY = "bytes";
    private static final String LOCATION_KEY = "location";

    /**
     * Built per city, e.g. city ID 123 gives "weatherdetails12h_123".
     */
    static String WEATHER_DETAILS_FILENAME;

    /**
     * Copied from AbstractActivity on resume and written back on pause.
     */
    static int offsetY;

    /**
     * Starts true, so before any download has run a null forecast is reported as "no information"
     * rather than "no internet".
     */
    static boolean INTERNET_CONNECTION = true;

    private byte[] mBytes;

    private CirclePageIndicator mIndicator;

    private FixedViewPager mPager;

    public RainRadarView mRadarView;

    /**
     * Load the weather details for the current location. If nothing is stored yet, an AsyncTask
     * downloads the data from the Weather API; otherwise the stored data is used.
     * 
     * @param ctx Context used to set up connection (when data is downloaded), or for reading
     *            the data from internal storage
     */
    private void loadWeatherDetails(Context ctx) {
        // Rebuilt on every call so that the cache lookup and the later save both use the current
        // location.
        WEATHER_DETAILS_FILENAME = "weatherdetails12h_"
                + AbstractActivity.sCurrentLocation.getCityID();

        ArrayList<DayModel> forecast = null;

        // A null result means nothing is stored for this city yet.
        forecast = (ArrayList<DayModel>) AbstractActivity.loadArrayList(
                ctx.getApplicationContext(), WEATHER_DETAILS_FILENAME);

        // Once a file exists for a city, this path uses it without going to the network.
        if (forecast == null)
            new LoadWeatherDetails(ctx).execute();
        else
            setupWeatherDetails(forecast);
    }

    void setupWeatherDetails(ArrayList<DayModel> forecast) {
        Log.d("IxtaFen", "SETUP WEATHER");
        try {
            // getActivity returns null once the fragment is detached; the toast branch then throws
            // NullPointerException, which the catches below log.
            FragmentActivity activity = getActivity();
            if (forecast != null) {
                // With a maximum of 14 days and two days per page, 13 days give 7 pages and the
                // last page hides its right half.
                RainRadarLintAdapter adapter = new RainRadarLintAdapter(getActivity(), forecast,
                        14);
                mPager.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Bound after the adapter is set so the indicator sees the new page count.
                mIndicator.setViewPager(mPager);

                BannersUtil.setForecast(forecast);
            } else {
                if (INTERNET_CONNECTION) {
                    Toast.makeText(activity, activity.getString(R.string.no_information_available),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }

        } catch (NullPointerException e) {
            Log.d("WEERONLINE", "setupWeatherDetails(): Activity is no longer alive: "
                    + e.getMessage());
        } catch (IllegalStateException e) {
            Log.d("WEERONLINE", "setupWeatherDetails(): Activity is no longer alive: "
                    + e.getMessage());
        }
    }

    /**
     * Only the bytes are put in the arguments, so they are restored when the fragment is
     * recreated.
     */
    static Fragment newInstance(LocationModel location, byte[] bytes) {

        Bundle bundle = new Bundle();
        bundle.putByteArray(BYTES_KEY, bytes);

        RainRadarFragment fragment = new RainRadarFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        MeasurementHelper.logFlurry("RainRadar - onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Images are released here as well as in onDestroyView, because either may run without a
        // view being recreated afterwards.
        if (null != mRadarView) {
            mRadarView.releaseRadarImages();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBytes = getArguments().getByteArray(BYTES_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rl = (RelativeLayout) inflater
                .inflate(R.layout.rainradar, container, false);

        // Used for both width and height, so the radar view is square.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        mRadarView = (RainRadarView) rl.findViewById(R.id.rainradarview);
        // mBytes was read from the arguments in onCreate, which runs before this method.
        mRadarView.setup(getActivity(), width, AbstractActivity.sCurrentLocation, mBytes);
        mRadarView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        mPager = (FixedViewPager) rl.findViewById(R.id.weather_gallery);
        mIndicator = (CirclePageIndicator) rl.findViewById(R.id.indicator);

        return rl;
    }

    @Override
    public void onDestroyView() {
        if (null != mRadarView) {
            mRadarView.releaseRadarImages();
        }

        // Cleared so that onPause and onResume skip the radar work while there is no view.
        mRadarView = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mRadarView != null) {
            // Stored before the animation stops, so the next onResume can restore the same offset.
            AbstractActivity.saveYOffset(offsetY);
            mRadarView.stopAnimation();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("IxtaFen", "ON RESUME");

        if (mRadarView != null) {
            offsetY = AbstractActivity.getYOffset();
            mRadarView.startAnimation();
            // Runs on every resume, so coming back to the fragment re-reads the stored forecast or
            // downloads it again.
            loadWeatherDetails(getActivity());
        }
    }
}
