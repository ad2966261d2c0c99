/*
 * Builds a pollen forecast table for the current city, with one column per day. onResume clears
 * the table and either reads the sections from the file cache or starts LoadHayfever, whose
 * results are cached and then passed to populateTable. populateTable adds a header row of weekday
 * abbreviations, then for each section a bold title row followed by one row per pollen item. Each
 * item row holds the item name and one intensity symbol per day. The static INTERNET_CONNECTION
 * flag set by the task picks the message shown when there is no data.
 */
package com.ixtafen.weeronline.recreation;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.utils.SymbolLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HayfeverFragment extends Fragment {

	private static final String CITY_ID_KEY = "city_id";
	/**
	 * Static and reassigned in every onResume. LoadHayfever saves its results under its own city's
	 * name, whatever this holds by then.
	 */
	static String HAYFEVER_DETAILS_FILENAME;
	/**
	 * Starts true, so an empty result before any connectivity check shows the no-information
	 * message.
	 */
	static boolean INTERNET_CONNECTION = true;
	
	/**
	 * Set from the arguments in onCreate, but replaced by the current city on every resume.
	 */
	String mCityID;
	/**
	 * Assigned in onCreateView, so onResume and populateTable need the view to exist first.
	 */
	TableLayout mTableLayout;
	
	static Fragment newInstance(String cityID) {
		
		Bundle args = new Bundle();
		args.putString(CITY_ID_KEY, cityID);
		
		HayfeverFragment fragment = new HayfeverFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null) {
			mCityID = getArguments().getString(CITY_ID_KEY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		MeasurementHelper.logFlurry("HayFeverViewController");
		
		View layout = inflater.inflate(R.layout.hayfever, container, false);
		
		TextView topbarTitle = (TextView) layout.findViewById(R.id.topbar_title);
		topbarTitle.setText(R.string.hayfever);
		
		mTableLayout = (TableLayout) layout.findViewById(R.id.hooikoorts_table);

		return layout;
	}

	/**
	 * Loads on every resume for the current place, so a place changed meanwhile is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mCityID = AbstractActivity.sCurrentLocation.getCityID();
				
		// Clearing first stops rows from an earlier resume piling up above the new ones.
		mTableLayout.removeAllViews();
		
		HAYFEVER_DETAILS_FILENAME = "hayfeverdetails_" + mCityID;
		ArrayList<PollenSectionModel> pollenSections = (ArrayList<PollenSectionModel>) AbstractActivity.loadArrayList(getActivity().getApplicationContext(), HAYFEVER_DETAILS_FILENAME);
		
		if(pollenSections == null) {
			// The table stays empty until the task posts its result.
			new LoadHayfever(getActivity(), mCityID).execute();
		} else {
			populateTable(pollenSections);
		}
	}
		
	void populateTable(ArrayList<PollenSectionModel> data) {
		if(data != null) {
			// The header row goes first so its weekday columns line up with the symbol columns of
			// the item rows below.
			mTableLayout.addView(getWeekRow(data), new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

			for(PollenSectionModel pollenSection : data) {
				mTableLayout.addView(getPollenSectionRow(pollenSection), new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
				ArrayList<PollenItemModel> pollenItems = pollenSection.getPollenItems();

				// The index restarts at 0 in every section, so each section's first item gets the
				// dark grey band.
				for (int i = 0; i < pollenItems.size(); i++) {
					mTableLayout.addView(getPollenItemRow(pollenItems.get(i), i), new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
				}

				// Stretching together with the shrinking below lets the columns share the full
				// width while long pollen names wrap; repeating it for each section has the same
				// effect each time.
				mTableLayout.setStretchAllColumns(true);
			}

			mTableLayout.setShrinkAllColumns(true);
		} else {
			if(!INTERNET_CONNECTION) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.no_information_available), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private TableRow getPollenItemRow(PollenItemModel pollenItem, int i) {
		TextView pollenNameTV = new TextView(getActivity());
		pollenNameTV.setGravity(Gravity.CENTER_VERTICAL);
		
		// Even items get dark grey and odd items white, e.g. items 0, 1 and 2 get grey, white and
		// grey; the symbol cells repeat the same choice, so the whole row shares one band.
		if(i % 2 == 0) {
			pollenNameTV.setBackgroundColor(getResources().getColor(R.color.dark_grey));
		} else {
			pollenNameTV.setBackgroundColor(getResources().getColor(R.color.white));
		}
		
		pollenNameTV.setText(Html.fromHtml(pollenItem.getPollenItemName()));
		pollenNameTV.setTextColor(getResources().getColor(R.color.black));
		pollenNameTV.setPadding(5, 5, 0, 5);

		TableRow.LayoutParams treeParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
		// One-pixel margins leave thin gaps between neighbouring cells; the day cells below drop
		// the right margin.
		treeParams.setMargins(1, 1, 1, 1);
		TableRow pollenItemRow = new TableRow(getActivity());
		pollenItemRow.addView(pollenNameTV, treeParams);

		ArrayList<DayModel> days = pollenItem.getDays();
		for (int j = 0; j < days.size(); j++) {
			ImageView hooikoortsView = new ImageView(getActivity());
			DayModel day = days.get(j);

			// The day's intensity ID selects the symbol loaded into the cell.
			SymbolLoader.displaySymbol(getActivity(), day.getIntensityID(), hooikoortsView);
			
			if(i % 2 == 0) {
				hooikoortsView.setBackgroundColor(getResources().getColor(R.color.dark_grey));
			} else {
				hooikoortsView.setBackgroundColor(getResources().getColor(R.color.white));
			}																										
			
			TableRow.LayoutParams dayParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			dayParams.setMargins(1, 1, 0, 1);
			hooikoortsView.setLayoutParams(dayParams);
			pollenItemRow.addView(hooikoortsView);
		}
		return pollenItemRow;
	}

	private TableRow getPollenSectionRow(PollenSectionModel pollenSection) {
		TableRow pollenSectionRow = new TableRow(getActivity());

		TextView pollenSectionTV = new TextView(getActivity());
		pollenSectionTV.setText(Html.fromHtml(pollenSection.getPollenSectionName()));
		pollenSectionTV.setGravity(Gravity.LEFT);
		pollenSectionTV.setTextColor(getResources().getColor(R.color.black));
		pollenSectionTV.setTypeface(null, Typeface.BOLD);
		pollenSectionTV.setPadding(5, 0, 0, 0);

		pollenSectionRow.setBackgroundColor(getResources().getColor(R.color.white));
		pollenSectionRow.addView(pollenSectionTV);

		return pollenSectionRow;
	}

	private TableRow getWeekRow(ArrayList<PollenSectionModel> data) {
		TableRow weekRow = new TableRow(getActivity());
		weekRow.setBackgroundColor(getResources().getColor(R.color.white));
		weekRow.setPadding(0, 10, 0, 10);

		// Empty cell above the pollen name column
		weekRow.addView(new TextView(getActivity()));

		// The weekday headers come from the first item of the first section only, so the data
		// needs at least one section with at least one item, and every item is taken to cover the
		// same days in the same order.
		ArrayList<DayModel> weekdays = data.get(0).getPollenItems().get(0).getDays();

		for (DayModel day : weekdays) {
			TextView weekView = new TextView(getActivity());

			try {
				SimpleDateFormat newFormat = new SimpleDateFormat("EE", getActivity().getResources().getConfiguration().locale);
				SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
				// Stored yyyy-MM-dd dates are shown as the locale's short weekday name; a parse
				// failure leaves that header cell blank but keeps the column in place.
				Date tempDate = myFormat.parse(day.getDate());
				String date = newFormat.format(tempDate);

				weekView.setText(date);
			} catch (ParseException e) {
				Log.e("WEERONLINE", e.getMessage());
			}

			weekView.setGravity(Gravity.CENTER);
			weekRow.addView(weekView);
		}

		return weekRow;
	}
	
	class LoadHayfever extends LoadTask<Void, Void, ArrayList<PollenSectionModel>> {

		private String mCityID;
		
		LoadHayfever(Context context, String cityId) {
			super(context, context.getResources().getString(R.string.loading_message));
			mCityID = cityId;
		}

		@Override
		protected ArrayList<PollenSectionModel> doInBackground(Void... params) {

			ArrayList<PollenSectionModel> results = null;

			if (AppStatus.getInstance(context).isConnected()) {
				INTERNET_CONNECTION = true;
				// Uses the city captured when the task was created, not whatever city is current
				// when it runs.
				results = APIHelper.getHayfeverDetails(context, AbstractActivity.sFormat, mCityID, "0", "6");
			} else {
				INTERNET_CONNECTION = false;
			}

			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<PollenSectionModel> results) {
			super.onPostExecute(results);
			
			// On failure nothing is cached or shown, and the table stays empty. Once the user has
			// left, the results are only cached.
			if(results != null) {
				// The name is built the same way as in onResume, so the next resume for this city
				// finds these results in the file.
				AbstractActivity.saveArrayList(context, results, "hayfeverdetails_" + mCityID);
				
				if(getActivity() != null) {
					populateTable(results);
				}
			} 
		}
	}
}
