/** Stand-in for Maps v1 MapController: moves the centre and sets the zoom of its MapView at once. */
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.requestLayout();
		mMapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mMapView.mZoom = zoomLevel;
		mMapView.requestLayout();
		mMapView.invalidate();
	}
}
