/*
 * Shows the recreation list and loads its data in two cached stages. On each resume,
 * loadRecreationScores reads the city's score list from a file or fetches it in a
 * LoadRecreationScores task. loadDays then does the same for the day forecasts with LoadDays, and
 * setupStuff finally installs a RecreationAdapter. Both tasks record connectivity in the shared
 * INTERNET_CONNECTION flag, which picks the toast shown when data is missing. Row clicks go to the
 * hosting activity, which must implement RecreationListener.
 */
package com.ixtafen.weeronline.recreation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.network.APIHelper;

import java.util.ArrayList;

public class RecreationFragment extends ListFragment {
	
	/**
	 * These file names are rebuilt for the city before each load and read again by the tasks when
	 * saving, so every load overwrites them.
	 */
	static String RECREATION_SCORES_FILENAME;
	static String WEATHER_DETAILS_FILENAME;
	/**
	 * Starts true and is only changed by the background tasks, so the "no internet" toast appears
	 * only after a task has found no connection.
	 */
	private static boolean INTERNET_CONNECTION = true;
	private RecreationListener mListener;

	/**
	 * The city ID is not used, because the fragment reads the current location itself on resume.
	 */
	static Fragment newInstance(String cityID) {
		return new RecreationFragment();
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ListView list = getListView();
        // A transparent cache colour hint keeps the list from being drawn with a solid background
        // while scrolling.
        list.setCacheColorHint(Color.TRANSPARENT);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails early with a clear message when the host cannot receive selections.
			mListener = (RecreationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement RecreationListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loading on every resume means that coming back from another screen re-reads the cached
		// files for the current city.
		loadRecreationScores(AbstractActivity.sCurrentLocation.getCityID());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.recreation_fragment, container, false);
		
		TextView title = (TextView) view.findViewById(R.id.topbar_title);
		title.setText(R.string.recreation);

		return view;
	}

	@Override
	public void onListItemClick(ListView listView, View itemView, int position, long id) {
		super.onListItemClick(listView, itemView, position, id);
		// The position indexes the same shared type list that the adapter shows.
		mListener.onRecreationSelected(AbstractActivity.sRecreationTypes.get(position));
	}

	void loadDays(String cityID, ArrayList<String> recreationScores) {
		Activity activity = getActivity();
		// Task callbacks may arrive after the fragment is detached; with no activity, nothing is
		// done.
		if(activity != null) {
			// A null score list means the fetch failed, so only a toast is shown and no days are
			// loaded.
			if(recreationScores != null) {
				WEATHER_DETAILS_FILENAME = "weatherdetails12h_" + cityID;
				ArrayList<DayModel> days = (ArrayList<DayModel>) AbstractActivity.loadArrayList(getActivity().getApplicationContext(), WEATHER_DETAILS_FILENAME);
				// Cached days are used as they are; only a missing file triggers a network fetch.
				if(days == null) {
					new LoadDays(getActivity(), cityID, recreationScores).execute();
				} else {
					setupStuff(recreationScores, days);
				}
			} else {
				if(!INTERNET_CONNECTION) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	void loadRecreationScores(String cityID) {
		RECREATION_SCORES_FILENAME = "recreationscores_" + cityID;
        ArrayList<String> recreationScores = (ArrayList<String>) AbstractActivity.loadArrayList(getActivity().getApplicationContext(), RECREATION_SCORES_FILENAME);
        if(recreationScores == null) {
        	new LoadRecreationScores(getActivity(), cityID).execute();
        } else {
        	loadDays(cityID, recreationScores);
        }
	}

	void setupStuff(ArrayList<String> recreationScores, ArrayList<DayModel> days) {
		// The log message treats these exceptions as the activity having gone away during setup.
		try {
			Activity activity = getActivity();
			if(activity != null) {
				// An empty day list counts as missing data, because the adapter's UV row reads day
				// 0.
				if(days != null && days.size() != 0) {
					RecreationAdapter recreationAdapter = new RecreationAdapter(getActivity(), recreationScores, days);
					setListAdapter(recreationAdapter);
				} else {
					if(!INTERNET_CONNECTION) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch(NullPointerException e) {
			Log.d("WEERONLINE", "RecreationFragment.setupStuff(): Activity is no longer alive: " + e.getMessage());
		} catch(IllegalStateException e) {
			Log.d("WEERONLINE", "RecreationFragment.setupStuff(): Activity is no longer alive: " + e.getMessage());
		}
	}

	/**
	 * Fetches the day forecasts for sCurrentLocation; the city ID passed in is not stored or used.
	 */
	class LoadDays extends LoadTask<Void, Void, ArrayList<DayModel>> {
		
		private ArrayList<String> mRecreations;
		
		LoadDays(Context context, String cityID, ArrayList<String> recreationScores) {
			super(context, context.getResources().getString(R.string.loading_message));
			mRecreations = recreationScores;
		}
		
		@Override
		protected ArrayList<DayModel> doInBackground(Void... params) {
			ArrayList<DayModel> days = null;
			if(AppStatus.getInstance(context).isConnected()) {
				INTERNET_CONNECTION = true;
				days = APIHelper.getWeatherDetails(context, AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCityID(), "1D", "0", "13");
			} else {
				INTERNET_CONNECTION = false;
			}
			return days;
		}

		@Override
		protected void onPostExecute(ArrayList<DayModel> days) {
			super.onPostExecute(days);
			if(days != null) {
				// Only a successful fetch is cached, so a failure is retried on the next resume.
				AbstractActivity.saveArrayList(context, days, WEATHER_DETAILS_FILENAME);
				setupStuff(mRecreations, days);
			} else {
				setupStuff(mRecreations, null);
			}
		}
	}
	
	class LoadRecreationScores extends LoadTask<Void, Void, ArrayList<String>> {
		
		LoadRecreationScores(Context context, String cityID) {
			super(context, context.getResources().getString(R.string.loading_message));
		}
		
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> recreationScores = null;
			if(AppStatus.getInstance(context).isConnected()) {
				INTERNET_CONNECTION = true;
				recreationScores = APIHelper.getRecreationScores(context, AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCityID());
			} else {
				INTERNET_CONNECTION = false;
			}
			return recreationScores;
		}

		@Override
		protected void onPostExecute(ArrayList<String> results) {
			super.onPostExecute(results);
			if(results != null) {
				// The first fetched entry is dropped and the hayfever and UV names are appended.
				// The cached list therefore already contains these extras and is not changed again
				// when it is read from the file.
				results.remove(0);
				results.add(context.getString(R.string.hayfever));
				results.add(context.getString(R.string.uv_index));
				AbstractActivity.saveObject(context, results, RECREATION_SCORES_FILENAME);
				// Continues to the day stage even after a failure, where a null list shows the
				// matching toast.
				loadDays(AbstractActivity.sCurrentLocation.getCityID(), results);
			} else {
				loadDays(AbstractActivity.sCurrentLocation.getCityID(), null);
			}
		}
	}
}
