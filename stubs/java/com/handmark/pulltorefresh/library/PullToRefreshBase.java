/** Stand-in for Android-PullToRefresh's PullToRefreshBase: wraps a scrolling view; a drag past its start or end starts a refresh. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final ImageView mHeader;
	private final ImageView mFooter;
	private final int mTouchSlop;
	private final float mRefreshDistance;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = 48 * getResources().getDisplayMetrics().density;
		mHeader = new ImageView(context);
		mFooter = new ImageView(context);
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its very start, so a downward drag pulls. */
	protected abstract boolean isReadyForPullStart();

	/** True when the wrapped view shows its very end, so an upward drag pulls. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	/** The image shown above (or below) the view while it refreshes. */
	public void setLoadingDrawable(Drawable drawable) {
		mHeader.setImageDrawable(drawable);
		mFooter.setImageDrawable(drawable);
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	/** 1 for a drag of dy that pulls from the start, -1 from the end, 0 for none. */
	private int pullDirection(float dy) {
		if (mRefreshing) return 0;
		if (dy > mTouchSlop && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) return 1;
		if (dy < -mTouchSlop && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) return -1;
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) mDownY = event.getY();
		return event.getAction() == MotionEvent.ACTION_MOVE && pullDirection(event.getY() - mDownY) != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dy = event.getY() - mDownY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger at half its speed while pulling.
			scrollTo(0, pullDirection(dy) == 0 ? 0 : -(int) (dy / 2));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollTo(0, 0);
			int direction = pullDirection(dy);
			if (direction != 0 && Math.abs(dy / 2) >= mRefreshDistance) {
				mRefreshing = true;
				(direction > 0 ? mHeader : mFooter).setVisibility(VISIBLE);
				if (mListener != null) {
					if (direction > 0) mListener.onPullDownToRefresh(this);
					else mListener.onPullUpToRefresh(this);
				}
			}
			return true;
		}
		return false;
	}
}
