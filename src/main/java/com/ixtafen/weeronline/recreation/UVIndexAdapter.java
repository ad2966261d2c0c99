/*
 * Binds a list of DayModel entries to rows of uv_index_listitem, each showing a fixed UV symbol, a
 * day label and that day's UV index symbol. getView recycles rows through a ViewHolder kept as the
 * row's tag. It builds the label with getWeekday and hands both icons to SymbolLoader, which may
 * fill them later. getItem(DayModel) looks up the entry that has the same date string.
 */
package com.ixtafen.weeronline.recreation;

import android.content.Context;
import android.util.Log;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

class UVIndexAdapter extends ArrayAdapter<DayModel>{

    /**
     * This adapter's own, so it keeps only its own screen's context.
     */
    private LayoutInflater mInflater = null;
    /**
     * Holder of the row that getView is binding; it is replaced on every call, so it only holds
     * meaning within one getView call.
     */
    private ViewHolder mHolder;
    private Context mContext;
    
    /**
     * Caches a row's three child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder{
    	ImageView mSunIcon;
    	TextView mDate;
    	ImageView mUVIndexIcon;
    }
    
    UVIndexAdapter(Context context, List<DayModel> data) {
        super(context, R.layout.uv_index_listitem, data);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }
    
    
    /**
     * Compares date strings only and returns the first entry that matches; null input, an empty
     * date or no match gives null.
     */
    DayModel getItem(DayModel dayModel){
    	if(dayModel != null)
    		for (int i = 0, count = getCount(); i < count; i++){
    			if(!"".equals(dayModel.getDate()) && dayModel.getDate().equals(getItem(i).getDate())){
    				return getItem(i);
    			}
    		}
    	return null;
    }
    
    @Override
    public long getItemId(int position){
        return position;
    }
    

    
    /**
     * Gives the vandaag string when the date is today's, and the morgen string when it is
     * tomorrow's. Otherwise it gives the full weekday name in the configured locale.
     */
    private static String getWeekday(Context context, String date) {
        // Stays empty when parsing fails, so the row then gets an empty label.
        String weekDay = "";
        String inputFormat = "yyyy-MM-dd";

        try {
            // parse reads a leading yyyy-MM-dd date and ignores any text after it.
            Date parsedDate = new SimpleDateFormat(inputFormat).parse(date);

            GregorianCalendar day = new GregorianCalendar();
            day.setTime(parsedDate);

            GregorianCalendar today = new GregorianCalendar();
            today.setTime(new Date());
            GregorianCalendar tomorrow = new GregorianCalendar();
            // add rolls the month and year over, so on a year's last day tomorrow holds the next
            // year, which the YEAR check needs.
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);

            	// Both year and day of year must match, so the same calendar day in another year
            	// falls through to the weekday name.
            	if(day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
                	weekDay = context.getString(R.string.vandaag);
                else if(day.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR))
                	weekDay = context.getString(R.string.morgen);
                else
                	weekDay = new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale).format(parsedDate);
        } catch (ParseException e) {
            Log.e("formatDate", e.getMessage());
        }

        return weekDay;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        if(resultView == null){
        	// attachToRoot is false because the list attaches the row itself.
        	resultView = mInflater.inflate(R.layout.uv_index_listitem, parent, false);
        	mHolder = new ViewHolder();

        	mHolder.mSunIcon = (ImageView) resultView.findViewById(R.id.sun_icon);
        	mHolder.mDate = (TextView) resultView.findViewById(R.id.day_title);
        	mHolder.mUVIndexIcon = (ImageView) resultView.findViewById(R.id.uv_index_icon);
        	
        	// The tag lets a recycled row hand back its holder without any new lookups.
        	resultView.setTag(mHolder);
        } else 
        	mHolder = (UVIndexAdapter.ViewHolder) resultView.getTag();
        
        DayModel dayModel = getItem(position);

    	// The same symbol for every row: its key is the uv_index string in lower case.
    	SymbolLoader.displaySymbol(getContext(), getContext().getString(R.string.uv_index).toLowerCase(), mHolder.mSunIcon);
    	
    	// A label is set only for a date that AbstractActivity.isValid accepts.
    	if(AbstractActivity.isValid(dayModel.getDate())){
        	String date = getWeekday(mContext, dayModel.getDate());
        	mHolder.mDate.setText(date);
    	}

        // SymbolLoader applies 1.2 on top of its cached screen scaling, so this icon shows larger
        // than an unscaled symbol.
        SymbolLoader.displaySymbol(getContext(), dayModel.getUVIndexID(), mHolder.mUVIndexIcon, 1.2f);
        
        return resultView;
    }
    
}
