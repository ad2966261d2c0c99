/** Stand-in for Maps v1 MapView: a plain coloured map surface that draws its overlays, hands taps to them and places child views at map points. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(200, 225, 190));
	}

	/** The surface has no zoom controls to show. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** The surface has no satellite view to switch to. */
	public void setSatellite(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect out = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = mProjection.toPixels(lp.point, null);
			Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(), new Rect(p.x, p.y, p.x, p.y), out);
			child.layout(out.left, out.top, out.right, out.bottom);
		}
	}

	/** Overlays are drawn over the surface and under the child views. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays) overlay.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	/** A touch that ends on the surface is a tap at that point, offered to the topmost overlays first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(point, this)) break;
			}
			invalidate();
		}
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
