/** Stand-in for support-v4's GestureDetectorCompat (absent from r7): hands touch events on to android.view.GestureDetector. */
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDetectorCompat {

	private final GestureDetector mDetector;

	public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
		mDetector = new GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
