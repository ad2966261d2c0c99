package com.ixtafen.weeronline.locations;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;

import java.util.List;

/**
 * Adapter for the suggestions list.
 * 
 *
 */
class SuggestionAdapter extends ArrayAdapter<LocationModel> {

	/**
	 * This adapter's own, so it keeps only its own screen's context.
	 */
	private LayoutInflater mInflater = null;
	private ViewHolder mHolder;

	/**
	 * Constructor.
	 *  
	 * @param context
	 * 			Instance of the Activity.
	 * @param cities
	 * 			Cities to be added to the list.
	 */
	SuggestionAdapter(Context context, List<LocationModel> cities){
		super(context, R.layout.suggestions_listitem, cities);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the first item whose date equals that of f, or null when f is null or no item
	 * matches.
	 */
	LocationModel getItem(LocationModel f) {
		if (f != null) {
			int l = this.getCount();
			for (int i = 0; i < l; i++) {
				if ((f.getDate() != "") && (f.getDate().equals(getItem(i).getDate()))) {
					return getItem(i);
				}
			}
			return null;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A new row is inflated only when no recycled view is offered. Otherwise the holder stored
		// in its tag is reused, avoiding repeated findViewById calls.
		if(v == null){

			//data holder
			mHolder = new ViewHolder();

			//item layout
			v = mInflater.inflate(R.layout.suggestions_listitem, null);

			//find layout elements
			mHolder.mCity = (TextView) v.findViewById(R.id.city);
			mHolder.mCountry = (TextView) v.findViewById(R.id.country);
			
			//handle converted view
			v.setTag(mHolder);
		}
		else {
			mHolder = (ViewHolder) v.getTag();
		}
				
		LocationModel location = this.getItem(position);
		
		// Names are parsed as HTML so markup or entities in them render as text.
		mHolder.mCity.setText(Html.fromHtml(location.getCityName()));
		mHolder.mCountry.setText(Html.fromHtml(location.getCountryName()));
		
		return v;
	}
	
	static class ViewHolder{
		TextView mCity;
		TextView mCountry;
	}
}
