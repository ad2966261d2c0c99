/*
 * Shows DayModel items as RainRadarLintView rows. getView reuses the recycled view when one is
 * passed, creates one otherwise, and always refreshes it with the day at that position.
 */
package com.ixtafen.weeronline.forecast;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<DayModel> {

    private Context mContext;

    public GalleryAdapter(Context context, ArrayList<DayModel> days) {
        super(context, R.layout.forecast_listitem, days);
        mContext = context;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        if (currentView == null) {
            currentView = new RainRadarLintView(getContext());
        }

        ((RainRadarLintView) currentView).updateData(mContext, getItem(position));
        return currentView;
    }
}
