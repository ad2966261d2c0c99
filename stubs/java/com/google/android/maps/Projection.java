/** Stand-in for Maps v1 Projection: a linear mapping between microdegrees and the pixels of a MapView around its centre. */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/** Pixels per microdegree: 256 pixels span the world's 360 degrees at zoom 0, doubling each level. */
	private double scale() {
		return 256 * Math.pow(2, mMapView.mZoom) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		out.x = (int) Math.round(mMapView.getWidth() / 2.0 + (in.getLongitudeE6() - mMapView.mCenter.getLongitudeE6()) * scale());
		out.y = (int) Math.round(mMapView.getHeight() / 2.0 - (in.getLatitudeE6() - mMapView.mCenter.getLatitudeE6()) * scale());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint((int) Math.round(mMapView.mCenter.getLatitudeE6() - (y - mMapView.getHeight() / 2.0) / scale()),
				(int) Math.round(mMapView.mCenter.getLongitudeE6() + (x - mMapView.getWidth() / 2.0) / scale()));
	}
}
