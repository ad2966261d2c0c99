/*
 * Pager adapter for the day summaries beneath the map. Each page inflates a layout, fills its
 * RainRadarLintView with that day's DayModel and opens TwelveHourForecastActivity on a tap,
 * passing the page index. The number of pages is the list size, capped at the maximum given to the
 * constructor.
 */
package com.ixtafen.weeronline.forecast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.weather.TwelveHourForecastActivity;

import java.util.List;

class WMapLintAdapter extends PagerAdapter {
	
	private Context mContext;
	private LayoutInflater mInflate;
	private List<DayModel> mList;
	private int mMax;
	

	WMapLintAdapter(Context ctx, List<DayModel> list, int max) {
		mContext = ctx;
		mInflate = LayoutInflater.from(ctx);
		mList = list;
		mMax = max;
	}


	@Override
	public int getCount() {
		int count = mList.size();
		if (count > mMax)
			count = mMax;
		return count;
	}


	/**
	 * Returns the same capped count as getCount.
	 */
	int getItemCount() {
		int count = mList.size();
		if (count > mMax)
			count = mMax;
		return count;
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}


	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LinearLayout view = (LinearLayout) mInflate.inflate(R.layout.wmap_fragment, container, false);
		final RainRadarLintView lintView=(RainRadarLintView) view.findViewById(R.id.left_view);
		
		DayModel day = mList.get(position);
		lintView.updateData(mContext, day);
		
		view.setOnClickListener(
				new View.OnClickListener() 
				{	
					@Override
					public void onClick(View v)
					{
						// The page's one day, whatever part of the page was tapped.
						MeasurementHelper.logFlurry("Weer - " + lintView.getDay());  
						
						Intent intent = new Intent(mContext, TwelveHourForecastActivity.class);
						// The tapped page's index is passed on as the day position.
						intent.putExtra("positionGallery", position); 
						mContext.startActivity(intent);
					}
				}
			);
		
		
		((ViewPager) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

}
