/*
 * Adapts a list of MoreModel rows to views inflated from more_listitem, each showing the row's
 * text and icon. Recycled row views carry a ViewHolder in their tag, so the child views are looked
 * up once per inflated view.
 */
package com.ixtafen.weeronline.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtafen.weeronline.R;

import java.util.List;

class MoreAdapter extends ArrayAdapter<MoreModel> {
	
	
	/**
	 * This adapter's own, so it keeps only its own screen's context.
	 */
	private LayoutInflater mInflater = null;
    /**
     * Reassigned on every getView call, so it only means something during that call.
     */
    private ViewHolder holder;


	MoreAdapter(Context context, List<MoreModel> objects) {
	       super(context, R.layout.more_listitem, objects);
	       mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView check each row's enabled state separately.
		return false;
	}


	/**
	 * Linear search that returns the first adapter item whose text equals the given item's text;
	 * returns null when item is null or no row matches.
	 */
	MoreModel getItem(MoreModel item) {
		if (item != null) {
			int count = getCount();
			for (int i = 0; i < count; i++) {
				if ((item.getText() != "")
						&& item.getText().equals(getItem(i).getText())) {
					return getItem(i);
				}
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Only a fresh view is inflated and tagged; a recycled view reuses the holder stored in
		// its tag.
		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.more_listitem, null);
			holder.text = (TextView) v.findViewById(R.id.more_item_title);
			holder.image = (ImageView) v.findViewById(R.id.more_item_icon);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}
		MoreModel item = this.getItem(position);

		holder.text.setText(item.getText());
		holder.image.setImageResource(item.getIconID());
		return v;

	}

	static class ViewHolder {
		TextView text;
		ImageView image;

	}
	
	
}
