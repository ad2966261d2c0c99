/*
 * Turns touches on a SurfaceView into single-tap callbacks: onTouchEvent feeds every event to a
 * GestureDetector, and its onSingleTapUp passes the up event to each registered TapListener in the
 * order they were added.
 */
package com.ixtafen.androidlib.view.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * SurfaceView that tells its listeners about each single tap on it.
 */
public class TappableSurfaceView extends SurfaceView {

	private final ArrayList<TapListener> listeners = new ArrayList<TapListener>();
	private final GestureDetector gestureDetector;

	public TappableSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Listeners are called on the thread that delivers touch events, and the tap's
				// MotionEvent goes to all of them.
				for (TapListener listener : listeners) {
					listener.onTap(e);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning true consumes the down event too, so the view goes on getting the move and up
		// events the detector needs to see a tap.
		return true;
	}

	public void addTapListener(TapListener listener) {
		listeners.add(listener);
	}

	public void removeTapListener(TapListener listener) {
		listeners.remove(listener);
	}

	public interface TapListener {
		void onTap(MotionEvent event);
	}
}
