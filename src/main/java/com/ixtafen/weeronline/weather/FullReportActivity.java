/*
 * Shows the full text report for one location, taken from the launching intent, as HTML in a
 * WebView below the city and country names. A top-bar button opens the share dialog for that
 * location.
 */
package com.ixtafen.weeronline.weather;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;

import java.util.ArrayList;

public class FullReportActivity extends AbstractWeatherActivity implements
		View.OnClickListener {

	private ImageButton mSharingButton;
	private LocationModel mLocation;
	private ArrayList<DayModel> mForecasts;

	@Override
	public void onClick(final View view) {
		// Only the sharing button is handled; it is the only view registered with this listener
		// here.
		if (view.equals(mSharingButton)) {
			showShareDialog("FullReportActivity", mLocation);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so it is already set when the base class's onCreate
		// runs.
		CALLBACK_URL = "weeronline://ixtafen.full";
		super.onCreate(savedInstanceState);

		setContentView(getLayout(R.layout.full_report));

		// The activity must be started with extras holding a LOCATION parcelable; without them the
		// reads below throw.
		final Bundle extras = getIntent().getExtras();

		mLocation = extras.getParcelable("LOCATION");
		mForecasts = extras.getParcelableArrayList("FORECASTS");
		final TextView cityTextView = (TextView) findViewById(R.id.city);
		final TextView countryTextView = (TextView) findViewById(R.id.country);

		cityTextView.setText(Html.fromHtml((mLocation.getCityName())).toString());
		countryTextView.setText(Html.fromHtml((mLocation.getCountryName())).toString());

		String text = mLocation.getText();

		WebView wV = (WebView) findViewById(R.id.full_report);
		// The location text is rendered as HTML, as given: no URL decoding of '%' or '#'.
		wV.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

		mSharingButton = (ImageButton) findViewById(R.id.topbar_button);
		mSharingButton.setBackgroundResource(R.drawable.delen);
		mSharingButton.setOnClickListener(this);
	}

}
