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

/**
 * Pager adapter that puts two consecutive days on each page.
 */
class RainRadarLintAdapter extends PagerAdapter {

    /**
     * Context of the PagerAdapter
     */
    private Context mContext;

    private LayoutInflater mInflate;

    /**
     * The List of DayModels, each containing data about the weather for a specific day
     */
    private List<DayModel> mList;

    /**
     * The maximum number of days shown
     */
    private int mMax;

    /**
     * Constructor for the PagerAdapater
     * 
     * @param ctx Context of the application
     * @param list List containing all the DayModels for each day that must be shown
     * @param max Maximum amount of items that must be shown Increase this number to show a longer
     *            list of daily forecasts
     */
    RainRadarLintAdapter(Context ctx, List<DayModel> list, int max) {
        mContext = ctx;
        mInflate = LayoutInflater.from(ctx);
        mList = list;
        mMax = max;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // Days are capped at mMax, then halved and rounded up. For example, 5 days give 3 pages,
        // and 20 days with mMax 14 give 7 pages.
        int numberOfItems = mList.size() > mMax ? mMax : mList.size();
        // 2 days per page, if odd number of days = add one more page
        return (numberOfItems / 2 + numberOfItems % 2);
    }

    /**
     * Uses the same cap as getCount. instantiateItem uses it to decide whether a page has a
     * right-hand day.
     */
    int getItemCount() {
        return mList.size() > mMax ? mMax : mList.size();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
     * java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem.
        return view == object;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout v = (LinearLayout) mInflate.inflate(R.layout.forecast_fragment, container,
                false);

        // Page p shows days 2p and 2p+1. For example, page 2 shows days 4 and 5.
        int indexL = position * 2;
        int indexR = indexL + 1;

        ((RainRadarLintView) v.findViewById(R.id.left_view)).updateData(mContext, mList
                .get(indexL));
        // With an odd day count, the last page's right view gets the left day's data and is then
        // made INVISIBLE. It keeps its space, so the left view does not stretch.
        if (indexR < getItemCount()) {
            ((RainRadarLintView) v.findViewById(R.id.right_view)).updateData(mContext, mList
                    .get(indexR));
        } else {
            ((RainRadarLintView) v.findViewById(R.id.right_view)).updateData(mContext, mList
                    .get(indexL));
            v.findViewById(R.id.right_view).setVisibility(View.INVISIBLE);
        }

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v instanceof RainRadarLintView) {
                    MeasurementHelper.logFlurry("Weer - " + ((RainRadarLintView) v).getDay());
                }
                Intent intent = new Intent(mContext,
                        TwelveHourForecastActivity.class);
                // The page position, not a day index, is sent to the twelve-hour forecast.
                intent.putExtra("position", position);
                mContext.startActivity(intent);
            }
        });

        ((ViewPager) container).addView(v);

        return v;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.View, int,
     * java.lang.Object)
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
}
