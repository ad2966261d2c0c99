/*
 * Builds three rows of icon and title as MoreModel entries, shows them through MoreAdapter, and
 * opens the screen that belongs to the tapped row.
 */
package com.ixtafen.weeronline.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.R;

import java.util.ArrayList;

/**
 * The "more" hub of the options menu: one row per screen, push alarms, photo settings and
 * premium, in that order.
 */
public class MoreActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

	/**
	 * Indexed by list position, so entry i must be the screen of the i-th row added in onCreate;
	 * rows and screens have to be added or reordered together.
	 */
	private static final Class<?>[] SCREENS = { PushActivity.class, PhotoActivity.class, PremiumActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		((TextView) findViewById(R.id.topbar_title)).setText(R.string.more);

		ArrayList<MoreModel> items = new ArrayList<MoreModel>();
		items.add(new MoreModel(R.drawable.weather_alarm, getString(R.string.weather_alarm)));
		items.add(new MoreModel(R.drawable.camera, getString(R.string.foto_settings)));
		items.add(new MoreModel(R.drawable.weeronline_icon, getString(R.string.freemium)));

		ListView list = (ListView) findViewById(R.id.more_list);
		list.setAdapter(new MoreAdapter(this, items));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0, the weather alarm row, opens PushActivity; 1 opens PhotoActivity; 2 opens
		// PremiumActivity.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
