/*
 * SlidingDrawer that passes touches landing on registered button views to those buttons. For each
 * registered button it checks the touch point against the button's bounds; on a hit it sets the
 * pressed state on DOWN, clicks and releases on UP, and consumes the event so the drawer does not
 * move. Other touches go to normal drawer handling. setButton must be called before the first
 * touch, since mButtons has no value until then.
 */
package com.ixtafen.weeronline.photofeature;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import java.util.ArrayList;

public class MySlidingDrawer extends SlidingDrawer {

	private int height;
	private ArrayList<View> mButtons;

	public MySlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Starts as the screen height and is replaced by the drawer's own height after each
		// layout.
		height = metrics.heightPixels;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		height = getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = 0; i < mButtons.size(); i++) {
			int left = mButtons.get(i).getLeft();
			int top = mButtons.get(i).getTop();
			int right = mButtons.get(i).getRight();
			int bottom = mButtons.get(i).getBottom();

			Rect rect = new Rect(left, top, right, bottom);

			int x = (int) event.getX();
			int y = (int) event.getY();

			if (isOpened()) {
				if (rect.contains(x, y)) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						mButtons.get(i).performClick();
						mButtons.get(i).setPressed(false);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mButtons.get(i).setPressed(true);
					}
					// Any action inside a button, including moves, is consumed here.
					return true;
				}
			} else {
				// When closed, the touch y is measured from the bottom of the drawer
				if (rect.contains(x, Math.abs(y - height))) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						mButtons.get(i).performClick();
						mButtons.get(i).setPressed(false);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mButtons.get(i).setPressed(true);
					}
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Each call replaces the previous set of buttons rather than adding to it.
	 */
	public void setButton(View... buttons){
		mButtons = new ArrayList<View>();
		
		for(View button:buttons){
			mButtons.add(button);
		}
	}
}
