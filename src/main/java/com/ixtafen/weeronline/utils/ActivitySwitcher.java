package com.ixtafen.weeronline.utils;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Turns a screen's container about the vertical axis through the middle of the display: out
 * from facing the user to edge-on, in from edge-on back to facing the user.
 */
public class ActivitySwitcher {

	private static final long DURATION = 300;

	public interface AnimationFinishedListener {
		void onAnimationFinished();
	}

	public static void animationIn(View container, WindowManager windowManager) {
		turn(container, windowManager, -90, 0, null);
	}

	/**
	 * The listener is called once the container is edge-on; the container stays turned until
	 * animationIn brings it back.
	 */
	public static void animationOut(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		turn(container, windowManager, 0, 90, listener);
	}

	private static void turn(View container, WindowManager windowManager, float from, float to,
			final AnimationFinishedListener listener) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		container.animate().cancel();
		container.setPivotX(metrics.widthPixels / 2f - container.getLeft());
		container.setPivotY(metrics.heightPixels / 2f - container.getTop());
		container.setCameraDistance(metrics.widthPixels * 8 * metrics.density);
		container.setRotationY(from);
		container.animate().rotationY(to).setDuration(DURATION)
				.setInterpolator(to == 0 ? new DecelerateInterpolator() : new AccelerateInterpolator())
				.withEndAction(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onAnimationFinished();
						}
					}
				});
	}
}
