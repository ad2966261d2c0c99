/** Stand-in for Maps v1 OverlayItem: a point on the map with a title, a snippet and an optional marker. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** The item's own marker, or null when the overlay's default marker is to be used. */
	public Drawable getMarker() {
		return mMarker;
	}
}
