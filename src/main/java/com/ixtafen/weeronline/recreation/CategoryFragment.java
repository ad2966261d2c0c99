/*
 * Shows one recreation type's day forecast, with a score per day for the current city, reading
 * each part from a file cache before going to the network. onResume calls loadCategory, which
 * takes the cached 12-hour weather details or starts LoadCategory. Both paths end in
 * loadRecreationScores, which likewise takes cached scores or starts LoadRecreationScores. Both of
 * those paths end in setupStuff, which inserts the banner placeholder and installs a
 * CategoryAdapter. The static INTERNET_CONNECTION flag, written by the background tasks, decides
 * which message a failed load shows.
 */
package com.ixtafen.weeronline.recreation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;

import java.util.ArrayList;

public class CategoryFragment extends ListFragment {

	private static final String RECREATION_TYPE_KEY = "recreation_type_ID";
	/**
	 * Static fields that are reassigned on every load. LoadCategory saves its days under whichever
	 * name was set last; LoadRecreationScores keeps the name set when it started.
	 */
	static String RECREATION_SCORES_FILENAME;
	static String WEATHER_DETAILS_FILENAME;
	/**
	 * Starts true, so a failure before any connectivity check reports missing information rather
	 * than missing internet; it is written on the tasks' background threads and read on the main
	 * thread.
	 */
	static boolean INTERNET_CONNECTION = true;
	
	private RecreationTypeModel mRecreationType;

	static Fragment newInstance(RecreationTypeModel recreationType, String cityID) {		
		Bundle args = new Bundle();
		// Only the recreation type goes into the arguments; the city is read from
		// AbstractActivity.sCurrentLocation at load time.
		args.putParcelable(RECREATION_TYPE_KEY, recreationType);

		CategoryFragment fragment = new CategoryFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A transparent cache hint keeps the list from drawing a solid colour behind its rows
		// while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getArguments() != null) {
			mRecreationType = getArguments().getParcelable(RECREATION_TYPE_KEY);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		MeasurementHelper.logFlurry("RecreatieDetailViewController");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Loading on every resume picks up a city changed while away, and uses the cache when it
		// is present.
		loadCategory(AbstractActivity.sCurrentLocation.getCityID(), mRecreationType);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.category_fragment, container, false);

		TextView topbarTitle = (TextView) layout.findViewById(R.id.topbar_title);
		// Relies on onCreate having set mRecreationType from the arguments; the name may hold
		// HTML, rendered by Html.fromHtml.
		String recreationName = mRecreationType.getRecreationName();
		topbarTitle.setText(Html.fromHtml(recreationName));
		
		return layout;
	}
	
	/**
	 * A null day list means the day load failed, so only a message is shown.
	 */
	void loadRecreationScores(String cityID, RecreationTypeModel recreationType, ArrayList<DayModel> days) {
		// The day task can end after the user left, when there is no activity; the next resume
		// loads again.
		if(getActivity() == null) {
			return;
		}
		if(days != null) {
			// The name combines the fragment's own type with the current city, so each type and
			// city pair has its own cached scores.
			RECREATION_SCORES_FILENAME = "recreationscores_" + mRecreationType.getRecreationID() + "_" + AbstractActivity.sCurrentLocation.getCityID();
			ArrayList<RecreationScoreModel> recreationScores = (ArrayList<RecreationScoreModel>) AbstractActivity.loadArrayList(getActivity().getApplicationContext(), RECREATION_SCORES_FILENAME);

			if(recreationScores == null) {
				// The fetched scores arrive later in LoadRecreationScores.onPostExecute, which
				// saves and shows them.
				new LoadRecreationScores(getActivity(), recreationType.getRecreationID(), cityID, days).execute();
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
	
	void setupStuff(ArrayList<RecreationScoreModel> recreationScores, ArrayList<DayModel> days) {
		
		Activity activity = getActivity();
		if(activity != null) {
			if(recreationScores != null && days != null) {
				// The placeholder takes position 3 for the banner row and moves the fourth and
				// later days one place down; add throws IndexOutOfBoundsException if the list
				// holds fewer than three days.
				days.add(3, new DayModel());
				CategoryAdapter adapter = new CategoryAdapter(getActivity(), days, recreationScores, mRecreationType.getRecreationName());
				setListAdapter(adapter);
			} else {
				if(!INTERNET_CONNECTION) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private void loadCategory(String cityID, RecreationTypeModel recreationType) {
		// Weather details are cached per city only, so every recreation type of that city shares
		// them.
		WEATHER_DETAILS_FILENAME = "weatherdetails12h_" + AbstractActivity.sCurrentLocation.getCityID();
		ArrayList<DayModel> days = (ArrayList<DayModel>) AbstractActivity.loadArrayList(getActivity().getApplicationContext(), WEATHER_DETAILS_FILENAME);

		if(days == null) {
			new LoadCategory(getActivity(), recreationType, cityID).execute();
		} else {
			loadRecreationScores(cityID, recreationType, days);
		}
	}
	
	class LoadCategory extends LoadTask<Void, Void, ArrayList<DayModel>> {

		private RecreationTypeModel mRecreationType;

		/**
		 * The city argument is not kept; the task reads the current city when it runs.
		 */
		LoadCategory(Context context, RecreationTypeModel recreationType, String cityID) {
			super(context, context.getResources().getString(R.string.loading_message));
			mRecreationType = recreationType;
		}

		@Override
		protected ArrayList<DayModel> doInBackground(Void... params) {

			ArrayList<DayModel> results = null;

			if (AppStatus.getInstance(context).isConnected()) {
				INTERNET_CONNECTION = true;
				results = APIHelper.getWeatherDetails(context, AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCityID(), "1D", "0", "13");
			} else {
				INTERNET_CONNECTION = false;
			}

			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<DayModel> results) {
			super.onPostExecute(results);

			// Results are cached before being shown, so the next resume of any recreation type for
			// this city reads them from the file.
			if(results != null) {
				AbstractActivity.saveArrayList(context, results, WEATHER_DETAILS_FILENAME);
				loadRecreationScores(AbstractActivity.sCurrentLocation.getCityID(), mRecreationType, results);
				
			} else {				
				// A null list makes loadRecreationScores show the no-internet or no-information
				// message.
				loadRecreationScores(AbstractActivity.sCurrentLocation.getCityID(), mRecreationType, null);
				
			}
		}
	}
	
	class LoadRecreationScores extends LoadTask<Void, Void, ArrayList<RecreationScoreModel>> {

		private String mRecreationTypeID;
		private ArrayList<DayModel> mDays;
		private String mFileName;

		LoadRecreationScores(Context context, String recreationTypeID, String cityID, ArrayList<DayModel> days) {
			super(context, context.getResources().getString(R.string.loading_message));
			mRecreationTypeID = recreationTypeID;
			mDays = days;
			// Another fragment may set the static name before this task ends.
			mFileName = RECREATION_SCORES_FILENAME;
		}

		@Override
		protected ArrayList<RecreationScoreModel> doInBackground(Void... params) {

			ArrayList<RecreationScoreModel> results = null;

			if (AppStatus.getInstance(context).isConnected()) {
				INTERNET_CONNECTION = true;
				results = APIHelper.getRecreationScores(context, AbstractActivity.sFormat, AbstractActivity.sCurrentLocation.getCityID(), mRecreationTypeID, "1D", "0", "13");
			} else {
				INTERNET_CONNECTION = false;
			}

			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<RecreationScoreModel> results) {
			super.onPostExecute(results);

			// The only starter shown, loadRecreationScores, always passes a day list, so this
			// empty list is a fallback.
			if(mDays == null) {
				mDays = new ArrayList<DayModel>();
			}
			
			if(results != null) {
				AbstractActivity.saveArrayList(context, results, mFileName);
				
				setupStuff(results, mDays);
			} else {
				// Null scores make setupStuff show a message instead of the list.
				setupStuff(null, mDays);
			}
		}
	}
}
