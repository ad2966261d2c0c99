/*
 * Builds the rows of the recreation list from the shared sRecreationTypes list, one row per type
 * with its icon, name and weather score symbol. getView reuses row views through a ViewHolder tag
 * and derives the icon name from the type's key name. The UV index row shows the first day's UV
 * symbol, and the hayfever row hides the score icon. Other rows look up a matching entry in the
 * score strings handed in by RecreationFragment.
 */
package com.ixtafen.weeronline.recreation;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.utils.SymbolLoader;

import java.util.ArrayList;

class RecreationAdapter extends ArrayAdapter<RecreationTypeModel> {
	
	/**
	 * Day forecasts, of which only index 0 is read, for the UV row. RecreationFragment creates the
	 * adapter only with a non-empty list.
	 */
	private ArrayList<DayModel> mDays;
	private LayoutInflater mInflater = null;
	private ArrayList<String> mRecreationScores;
	/**
	 * Holds the row being bound. It is reassigned on every getView call, so it is only meaningful
	 * inside that call.
	 */
	private RecreationAdapter.ViewHolder mHolder;
	static class ViewHolder {
		TextView mRecreationName;
		ImageView mRecreationIcon;
		ImageView mWeatherScoreIcon;
	}

	/**
	 * Removes only the first space and lowercases the rest, so "Mountain Bike Tour" becomes
	 * "mountainbike tour".
	 */
	private static String getRecreationIconName(String recreation) {		
		StringBuilder icon = new StringBuilder(recreation);
    	int spaceIndex = icon.indexOf(" ");
    	if(spaceIndex != -1) {
    		icon = icon.deleteCharAt(spaceIndex);
    	}
		return icon.toString().toLowerCase();
	}

	RecreationAdapter(Context context, ArrayList<String> recreationScores, ArrayList<DayModel> days) {
		// The adapter always lists AbstractActivity.sRecreationTypes, so its positions match those
		// RecreationFragment uses in onListItemClick.
		super(context, R.layout.recreation_listitem, AbstractActivity.sRecreationTypes);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRecreationScores = recreationScores;
		mDays = days;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
        
       // A new view is inflated and its holder stored as the tag, so a recycled view skips the
       // findViewById calls.
       if (convertView == null) {
            v = mInflater.inflate(R.layout.recreation_listitem, parent, false);
            mHolder = new RecreationAdapter.ViewHolder();
            mHolder.mRecreationIcon = (ImageView) v.findViewById(R.id.recreation_icon);
            mHolder.mRecreationName = (TextView) v.findViewById(R.id.recreation_title);
            mHolder.mWeatherScoreIcon = (ImageView) v.findViewById(R.id.weather_score_icon);
            v.setTag(mHolder);
        } else {
        	mHolder = (RecreationAdapter.ViewHolder) v.getTag();
        }
	
		RecreationTypeModel recreation = getItem(position);
		
		String iconName = getRecreationIconName(recreation.getRecreationKeyName());
		SymbolLoader.displaySymbol(getContext(), iconName, mHolder.mRecreationIcon);
		
		// When isValid rejects the name, the title text is left as it is.
		if(AbstractActivity.isValid(recreation.getRecreationName())) {
			mHolder.mRecreationName.setText(Html.fromHtml(recreation.getRecreationName()));
		}
		
		
		// The same localized-name comparison as in RecreationActivity decides which row gets the
		// UV symbol and which gets no score.
		if(recreation.getRecreationName().equals(getContext().getString(R.string.uv_index))) {
			DayModel day = mDays.get(0);
			mHolder.mWeatherScoreIcon.setVisibility(View.VISIBLE);
			SymbolLoader.displaySymbol(getContext(), day.getUVIndexID(), mHolder.mWeatherScoreIcon, 1.2f);
		} else if(recreation.getRecreationName().equals(getContext().getString(R.string.hayfever))) {
			mHolder.mWeatherScoreIcon.setVisibility(View.INVISIBLE);
		} else if(mRecreationScores != null && mRecreationScores.size() > position) {
			mHolder.mWeatherScoreIcon.setVisibility(View.VISIBLE);
			String weatherscoreIcon = getCorrectRecreationScore(recreation);
			SymbolLoader.displaySymbol(getContext(), weatherscoreIcon, mHolder.mWeatherScoreIcon);
		}
		
		return v;
	}

	/**
	 * Returns the first score whose underscore-free text contains the type's icon name, after
	 * "&euml;" is turned into "e". A score without "_de" becomes "algemeen_" plus its last
	 * segment, so "golf_2" becomes "algemeen_2". Returns "" when nothing matches.
	 */
	private String getCorrectRecreationScore(RecreationTypeModel recreation) {
		String icon = "";

		for(String recreationScore : mRecreationScores) {
			String scr = recreationScore.replace("_", "");
			// Example: key "Mountain Bike" gives "mountainbike", which is found in
			// "mountainbike_de_3" stripped to "mountainbikede3"; since that score contains "_de",
			// it is returned unchanged.
			if(scr.contains(getRecreationIconName(recreation.getRecreationKeyName().replace("&euml;", "e")))) {
				if(!recreationScore.contains("_de")) {
					String[] split = recreationScore.split("_");
					recreationScore = "algemeen_" + split[split.length - 1];
				}
				icon = recreationScore;
				// Only the first matching score counts.
				break;
			}
		}
		return icon;
	}
}
