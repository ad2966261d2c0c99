/** Stand-in for Maps v1 ItemizedOverlay: draws the markers of the items a subclass creates and reports taps on them by index. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from createItem, once size() and the items are ready. */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) mItems.add(createItem(i));
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable marker(Item item) {
		return item.getMarker() != null ? item.getMarker() : mDefaultMarker;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Point at = mapView.getProjection().toPixels(mItems.get(i).getPoint(), null);
			if (marker(mItems.get(i)).getBounds().contains(tap.x - at.x, tap.y - at.y)) return onTap(i);
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : mItems) {
			Point at = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker(item).draw(canvas);
			canvas.restore();
		}
	}
}
