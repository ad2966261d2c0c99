/*
 * Feeds an auto-complete field with location suggestions taken from a location search. The
 * Filter's performFiltering runs off the UI thread. It turns spaces into '+'. It sends a request
 * only when the input has three or more characters, has no comma and a network connection exists.
 * It drops any result equal to a location in mCities. publishResults then stores the list in
 * mList, which getCount and getItem read. It uses the static INTERNET_CONNECTION flag, set during
 * filtering, to choose between showing a no-connection toast and clearing the list.
 */
package com.ixtafen.weeronline;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.ixtafen.weeronline.network.APIHelper;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteTextViewAdapter extends ArrayAdapter<LocationModel> implements Filterable {

    /**
     * Locations left out of every suggestion list, matched through LocationModel.equals, that is
     * by city ID; this is the list handed to the constructor.
     */
    public List<LocationModel> mCities = null;
    /**
     * Carries the connection outcome from performFiltering to publishResults; being static, it is
     * shared by all instances of this adapter.
     */
    private static boolean INTERNET_CONNECTION=true;
    /**
     * Current suggestions and the only source for getCount and getItem, since the constructor
     * gives ArrayAdapter no items.
     */
    ArrayList<LocationModel> mList;


    @Override
    public int getCount() {
        int count;
        if (mList != null) {
            count = mList.size();
        } else {
            count = 0;
        }
        return count;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            /**
             * Custom Filter implementation for custom suggestions we provide.
             * 
             * @param constraint
             * @return Filter.FilterResults
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                ArrayList<LocationModel> list = new ArrayList<LocationModel>();
                // Only a search that finds no connection may leave the flag false.
                INTERNET_CONNECTION=true;


                if (constraint != null) {
                    // Retrieve the autocomplete results.

                    StringBuilder query = new StringBuilder(constraint);
                    // Every space becomes '+', so "New York City" is sent as "New+York+City".
                    int signPos = query.indexOf(" ");
                    if (constraint.length()>0) {
                        while (signPos >= 0) {
                            query.replace(signPos, signPos + 1, "+");
                            signPos = query.indexOf(" ");
                        }
                    }
                    // Text that holds a comma sends no request, so the list comes back empty; the
                    // "CityName, CountryName" text that a chosen suggestion's toString puts in the
                    // field is one such case.
                    int comma = query.indexOf(",");
                    // Needs three or more characters, spaces included: "Ro" sends nothing, while
                    // "Rom" sends "Rom".
                    if (constraint.length()>2) {
                        if (comma < 0) {
                            if (!AppStatus.getInstance(getContext()).isConnected()) {
                                INTERNET_CONNECTION=false;
                                // A null result reaches publishResults, which shows the
                                // no-connection toast because the flag is now false.
                                return null;
                            } else {
                                INTERNET_CONNECTION=true;
                            }
                            ArrayList<LocationModel> result = APIHelper.searchLocation(getContext(),AbstractActivity.sFormat,
                                   query.toString() , "100");

                            if(result!=null) {
                                if (mCities != null) {
                                    for (LocationModel city : mCities) {
                                        // remove drops the first result whose city ID matches each
                                        // excluded city.
                                        result.remove(city);
                                    }
                                }
                                // A null response leaves list empty, so the published count is 0.
                                list = result;
                            }
                        }
                    }
                    
                    

                    // Assign the data to the FilterResults
                    filterResults.values = list;
                    filterResults.count = list.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mList = (ArrayList<LocationModel>) results.values;
                    notifyDataSetChanged();
                } else if(!INTERNET_CONNECTION){
                    Toast.makeText(getContext(), getContext().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else {
                    mList = new ArrayList<LocationModel>();
                    notifyDataSetInvalidated();
                }

            }
        };
    }

    /**
     * position must lie within mList, whose size getCount reports.
     */
    public LocationModel getItem(int position) {
        return mList.get(position);
    }

    public AutoCompleteTextViewAdapter(Context context, int resource,
            List<LocationModel> list) {
        super(context, resource);
        mCities = list;
        mList = new ArrayList<LocationModel>();
    }
}
