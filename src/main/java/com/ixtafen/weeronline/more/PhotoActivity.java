/*
 * Settings screen with two toggles for the photo options, read through getPhotoSettingsWiFi and
 * getPhotoSettingsFB and written through the matching save methods of AbstractActivity. Tapping a
 * toggle's label flips that toggle, and every flip goes through onCheckedChanged, which saves the
 * new value.
 */
package com.ixtafen.weeronline.more;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

public class PhotoActivity extends AbstractActivity implements View.OnClickListener, 
CompoundButton.OnCheckedChangeListener{
	
	private ToggleButton mToggleButtonWiFi;
	private ToggleButton mToggleButtonFB;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MeasurementHelper.logFlurry("PhotoActivitySettingsController");
		
		setContentView(R.layout.photo_settings);
		
		
		mToggleButtonWiFi = (ToggleButton)findViewById(R.id.toggleButton1);
		// The initial state is set before the listener is attached, so loading it does not write
		// the setting back.
		mToggleButtonWiFi.setChecked(getPhotoSettingsWiFi());
		mToggleButtonWiFi.setOnCheckedChangeListener(this);
		
		mToggleButtonFB = (ToggleButton)findViewById(R.id.toggleButton2);
		mToggleButtonFB.setChecked(getPhotoSettingsFB());
		mToggleButtonFB.setOnCheckedChangeListener(this);
		
		((TextView) findViewById(R.id.topbar_title)).setText(R.string.foto_settings);
		
		findViewById(R.id.textView1).setOnClickListener(this);
		findViewById(R.id.textView2).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.textView1){
			// setChecked fires onCheckedChanged, so taps on the labels are saved through the same
			// path as taps on the buttons.
			mToggleButtonWiFi.setChecked(!mToggleButtonWiFi.isChecked());
		} else if (v.getId() == R.id.textView2){
			mToggleButtonFB.setChecked(!mToggleButtonFB.isChecked());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.toggleButton1){
			savePhotoSettingsWiFi(isChecked);
		
		} else if (buttonView.getId() == R.id.toggleButton2){
			savePhotoSettingsFB(isChecked);
		}
	}
}
