package com.ixtafen.androidlib;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.ixtafen.androidlib.maps.MapOverlay;
import com.ixtafen.androidlib.maps.MaptipOverlayItem;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import xs2.andlib.R;

/**
 * MapActivity class of the library. This Activity shows the maps while navigate
 * through the library.
 * 
 */
public class XS2MapActivity extends MapActivity {

	private final String PLACE_NAME_BUNDLE_ID = "name";
	private final String PLACE_LAT_BUNDLE_ID = "lat";
	private final String PLACE_LON_BUNDLE_ID = "lon";
	private final String PLACE_ADDRESS_BUNDLE_ID = "address";

	public static int width;
	public static int height;
	/**
	 * Static and reassigned by every createMapView, so it refers to the most recently created
	 * activity's view.
	 */
	public static MapView mapView;
	public static XS2MapActivity instance;

	private MapOverlay overlay;
	private GeoPoint geopoint;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.map);
			createMapView();
			// overlay is set only when the intent has extras. Without them this call throws, and
			// the exception is caught and logged below.
			overlay.showAllMaptips();
		} catch (Exception e) {
			Log.w("XS2MapActivity.OnCreate", "OnCreate", e);
		}
	}

	private void createMapView() {
		try {
			/**
			 * MapView
			 */
			mapView = (MapView) findViewById(R.id.mapView);
			mapView.setBuiltInZoomControls(true);
			mapView.setSatellite(false);
			mapView.setWillNotCacheDrawing(false);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getDouble returns 0.0 for a missing key, which places the marker at latitude 0,
				// longitude 0.
				createAndShowCustomItemizedOverlay(extras.getString(PLACE_NAME_BUNDLE_ID), extras.getString(PLACE_ADDRESS_BUNDLE_ID),
						extras.getDouble(PLACE_LAT_BUNDLE_ID), extras.getDouble(PLACE_LON_BUNDLE_ID));
			}
		} catch (Exception e) {
			Log.w("XS2MapActivity", "Creating map view", e);
		}
	}

	/**
	 * Coordinates are stored as integer microdegrees: 52.370216 becomes 52370216, with the cast
	 * truncating toward zero.
	 */
	protected void createAndShowCustomItemizedOverlay(String name, String address, Double latitude, Double longitude) {
		/* Remove all overlays */
		List<?> overlays = mapView.getOverlays();
		// Every existing overlay is cleared, so only this one marker is shown.
		if (overlays.size() >= 0) {
			for (Iterator<?> it = overlays.iterator(); it.hasNext();) {
				it.next();
				it.remove();
			}
		}

		/* Add overlays */
		/*
		 * convert coordinates into micro degrees and set Marker location
		 */
		geopoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));

		/*
		 * set marker bounds, draw marker and add it to the mapview
		 */
		Drawable marker = getResources().getDrawable(R.drawable.pushpin);
		// A drawable with empty bounds draws nothing. These bounds give it its intrinsic size,
		// anchored at its top-left corner.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		overlay = new MapOverlay(marker);
		MaptipOverlayItem overlayitem = new MaptipOverlayItem(this, geopoint, name, address, marker);
		overlayitem.setMarker(marker);
		overlay.addItem(overlayitem);
		mapView.getOverlays().add(overlay);

		/*
		 * set center and zoom level
		 */
		mapView.getController().animateTo(geopoint);
		mapView.getController().setZoom(19);

		/*
		 * update the mapview
		 */
		mapView.postInvalidate();

	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Catches the back button action to kill the Maps object and avoid leaks
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is acted on at key up. The activity is finished first, and then the tile cache is
		// cleared.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			killMaps();
			System.gc();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key down, so keys other than back get no default handling.
		return true;
	}

	/**
	 * Try to kill bitmap objects to avoid leaks, these leaks are caused by the
	 * Google Maps library
	 */
	private void killMaps() {
		try {
			// Reaches a private static field of the Maps library by reflection. A missing class or
			// field is caught and logged, so the back action still completes.
			Field fTileCache = Class.forName("com.google.googlenav.map.Tile").getDeclaredField("tileObjectCache");
			fTileCache.setAccessible(true);
			Object[] tileObjectCache = (Object[]) fTileCache.get(null);
			for (int i = 0; i < tileObjectCache.length; ++i) {
				tileObjectCache[i] = null;
			}
		} catch (Exception e) {
			Log.w("XS2MapActivity", "Killing maps", e);
		}
	}

}
