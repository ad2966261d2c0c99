/*
 * A map marker that carries its own pop-up balloon view. The constructors URL-decode the title and
 * snippet, then inflate the balloon layout once with both texts. showMapTip either centres the
 * shared static map view on the point and attaches the balloon there, or hides the balloon;
 * clicking the balloon also hides it. The anchor point is taken from that static map view's
 * projection the first time it is needed, so the view must exist before any balloon is shown.
 */
package com.ixtafen.androidlib.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ixtafen.androidlib.XS2MapActivity;
import com.ixtafen.androidlib.utils.Utils;

import xs2.andlib.R;

public class MaptipOverlayItem  extends OverlayItem{
	
	private GeoPoint mapTipPoint;
	private boolean showBalloon;
    private RelativeLayout maptipBaloon;
    private GeoPoint point;
    private TextView nameTextView;
    private TextView addressTextView;
	private Context context;
    private String balloonLabel;
    private String balloonText;

	/**
	 * Constructor
	 * @param ctx
	 * @param point
	 * @param title
	 * @param snippet
	 */
	public MaptipOverlayItem(Context ctx, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		this.point = point;
		this.context = ctx;
		this.balloonLabel = Utils.decodeURL(title);
		this.balloonText = Utils.decodeURL(snippet);
		createBaloon();
	}

	/**
	 * Constructor
	 * @param ctx
	 * @param point
	 * @param title
	 * @param snippet
	 * @param marker
	 */
	public MaptipOverlayItem(Context ctx, GeoPoint point, String title, String snippet, Drawable marker) {
		super(point, title, snippet);
		this.point = point;
		this.context = ctx;
		// mMarker is inherited from OverlayItem; setting it gives this item its own marker
		// drawable.
		this.mMarker = marker;
		this.balloonLabel = Utils.decodeURL(title);
		this.balloonText = Utils.decodeURL(snippet);
		// Only this constructor strips HTML markup from the snippet; the other constructor shows
		// the decoded text as it is.
		this.balloonText = Html.fromHtml(this.balloonText).toString(); 
		
		createBaloon();
	}

	/**
	 * Update the mapTipPoint
	 * @param point
	 */
	private void updateMapTipPoint (GeoPoint point){
		Point p = new Point();
		// Converts the point to pixel coordinates with the current projection and then back; the
		// result becomes the balloon's stored anchor.
		XS2MapActivity.mapView.getProjection().toPixels(point, p);
	
		mapTipPoint =  XS2MapActivity.mapView.getProjection().fromPixels(p.x, p.y);
	
	}

	private void createBaloon(){
		
		try{
			// Any failure here is only logged; fields assigned before it keep their values and the
			// later ones stay null.
			maptipBaloon = (RelativeLayout)View.inflate(context, R.layout.balloon, null);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        maptipBaloon.setLayoutParams(layoutParams);
	        
	        nameTextView = (TextView)maptipBaloon.findViewById(R.id.note_label);
	        nameTextView.setText(balloonLabel);
	        nameTextView.setTextColor(Color.BLACK);
	        
	        addressTextView = (TextView)maptipBaloon.findViewById(R.id.note_text);
	        addressTextView.setText(balloonText);
	        addressTextView.setTextColor(Color.BLACK);
	        
	        maptipBaloon.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Clears the flag before hiding, so isShowBalloon reports false after a click.
					showBalloon = false;
					hideBaloon();
				}
			});
	        
		}catch (Exception e) {
			Log.w("MapOverLayItem", "createbaloon", e);
		}
		
	}

	
	public void showMapTip(boolean show){
		
		// The anchor is computed once per item and then reused for every later show.
		if (mapTipPoint == null) {
			updateMapTipPoint(point);
		}
		
		showBalloon = show;
		
		if(showBalloon){
			XS2MapActivity.mapView.getController().animateTo(point);
			showBaloon();
		}
		else{
			hideBaloon();
		}
			
		
	}
	
	/**
	 * Show the maptip with the label.
	 */
	private void showBaloon(){
		if (mapTipPoint == null) {
			updateMapTipPoint(point);
		}
		// Removing first lets showBaloon run repeatedly, since addView throws for a view that
		// already has a parent.
		XS2MapActivity.mapView.removeView(maptipBaloon);
		maptipBaloon.setVisibility(View.VISIBLE);
		// With BOTTOM_CENTER the balloon's bottom edge is centred on the anchor, so it sits above
		// the point.
		XS2MapActivity.mapView.addView(
			maptipBaloon, 
			new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				mapTipPoint, 
				 MapView.LayoutParams.BOTTOM_CENTER));
	}
	
	/**
	 * Hide the maptip with the label.
	 */
	public void hideBaloon(){
		// The view stays attached to the map view, and showBalloon is left unchanged.
		maptipBaloon.setVisibility(View.GONE);
	}

	/**
	 * @return the showBalloon
	 */
	public boolean isShowBalloon() {
		return showBalloon;
	}

	/**
	 * @param showBalloon the showBalloon to set
	 */
	public void setShowBalloon(boolean showBalloon) {
		// Only sets the flag; the balloon's visibility does not change until showMapTip or
		// hideBaloon runs.
		this.showBalloon = showBalloon;
	}


}
