/*
 * Shows the forecasts of two days side by side on one page and opens the twelve-hour forecast when
 * the page is tapped. newInstance packs both days and the page position into the arguments,
 * onCreate reads them back, and onCreateView fills the left and right views from them.
 */
package com.ixtafen.weeronline.forecast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.weather.TwelveHourForecastActivity;

public class RainRadarLintFragment extends Fragment {

    private static final String LEFT_SIDE = "left_side";
    private static final String RIGHT_SIDE = "right_side";

    private DayModel mLeft;
    private DayModel mRight;

    private int mPosition;

    /**
     * Both days are stored as parcelables, so they survive the fragment being recreated.
     */
    static Fragment newInstance(DayModel left, DayModel right, int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(LEFT_SIDE, left);
        bundle.putParcelable(RIGHT_SIDE, right);
        bundle.putInt("position", position);

        RainRadarLintFragment fragment = new RainRadarLintFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both days stay null and the position stays 0.
        if (getArguments() != null) {
        	mLeft = getArguments().getParcelable(LEFT_SIDE);
            mRight = getArguments().getParcelable(RIGHT_SIDE);
            mPosition = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.forecast_fragment, container, false);

        ((RainRadarLintView) v.findViewById(R.id.left_view)).updateData(getActivity(), mLeft);
        ((RainRadarLintView) v.findViewById(R.id.right_view)).updateData(getActivity(), mRight);

        // The listener is set on the whole layout, and tapping either day opens the same activity.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TwelveHourForecastActivity.class);
                // The extra uses the key "position", the same key the pager adapter sets.
                intent.putExtra("position", mPosition);
                startActivity(intent);
            }
        });       

        return v;
    }
}
