package com.ixtafen.weeronline.locations;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.LocationHandler;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;

import java.util.List;

/**
 * Handles the favorites overview.
 * 
 *
 */
class FavoriteAdapter extends ArrayAdapter<LocationModel> {

	/**
	 * This adapter's own, so it keeps only its own screen's context.
	 */
	private LayoutInflater mInflater = null;
	private Context mContext;
	private ViewHolder mHolder;

	
	/**
	 * Constructor
	 * @param context	Instance of the application
	 * @param list	List containing the selected cities
	 */
	FavoriteAdapter(Context context, List<LocationModel> list){
		super(context, R.layout.favorites_listitem, list);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * Returns the location info for the given item
	 * 
	 * @param f	Location model
	 * @return	Location info
	 */
	LocationModel getItem(LocationModel f) {
		// Returns the first item whose date equals that of f, or null when f is null or no item
		// matches.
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
		// The row ID is simply the row's position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LocationModel location = this.getItem(position);
		
		// City ID "0" is the add-location button and "-1" the divider, both inserted by
		// FavoritesFragment.sortFavorites. Every row is inflated fresh and convertView is not
		// reused. A null mHolder marks rows without city text.
		if(location.getCityID().equals("0")){
			v = mInflater.inflate(R.layout.add_location, null);
			mHolder = null;
		}
		//check if item holds divider
		else if(location.getCityID().equals("-1")) {
			v = mInflater.inflate(R.layout.divider, null);
			mHolder = null;
		} else {
			v = mInflater.inflate(R.layout.favorites_listitem, null);

			mHolder = new ViewHolder();
			
			//find layout elements
			mHolder.mCity = (TextView) v.findViewById(R.id.city);
			mHolder.mCountry = (TextView) v.findViewById(R.id.country);
			mHolder.mCurrentLocationIcon = (ImageView) v.findViewById(R.id.current_location_icon);
			
			//handle converted view
			v.setTag(mHolder);			
		}		
	
		// mHolder is non-null only for a real city row built in this call.
		if(mHolder != null){
			//get text, link it to holder
			mHolder.mCity.setText(Html.fromHtml(location.getCityName()));
			mHolder.mCountry.setText(Html.fromHtml(location.getCountryName()));
			
			// The icon is shown only when a GPS location is known, its city ID matches this row
			// and the default location is not in use. Any exception hides it.
			try{			
				//show cross icon to show last selected location (GPS-Location) after it is determined
				if((AbstractActivity.sGpsLocation != null) 
						&& location.getCityID().equals(AbstractActivity.sGpsLocation.getCityID()) 
						&& !LocationHandler.isDefaultLocation()){
					mHolder.mCurrentLocationIcon.setVisibility(View.VISIBLE);
				} else {
					mHolder.mCurrentLocationIcon.setVisibility(View.INVISIBLE);
				}
			} catch(Exception e){
				mHolder.mCurrentLocationIcon.setVisibility(View.INVISIBLE);
			}
			
		}
		else if(location.getCityID().equals("-1")){
			TextView dividerText = (TextView) v.findViewById(R.id.divider_text);
			dividerText.setText(mContext.getResources().getString(R.string.other_favorites));
		}
			
		return v;
	}

	/**
	 * ViewHolder to hold view. Used for converting views.
	 * 
	 *
	 */
	static class ViewHolder{
		TextView mCity;
		TextView mCountry;
		ImageView mCurrentLocationIcon;
	}
}
