package com.ixtafen.androidlib.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

/**
 * Overlay of MaptipOverlayItems drawn with one marker; tapping an item turns its balloon on or
 * off.
 */
public class MapOverlay extends ItemizedOverlay<MaptipOverlayItem> {

	private final ArrayList<MaptipOverlayItem> items = new ArrayList<MaptipOverlayItem>();

	/**
	 * The marker keeps the bounds the caller gave it.
	 */
	public MapOverlay(Drawable marker) {
		super(marker);
	}

	public void addItem(MaptipOverlayItem item) {
		items.add(item);
		populate();
	}

	public void showAllMaptips() {
		for (MaptipOverlayItem item : items) {
			item.showMapTip(true);
		}
	}

	@Override
	protected MaptipOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		MaptipOverlayItem item = items.get(index);
		item.showMapTip(!item.isShowBalloon());
		return true;
	}
}
