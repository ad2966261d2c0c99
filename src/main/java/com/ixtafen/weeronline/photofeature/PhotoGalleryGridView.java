/*
 * Builds a two-column pull-to-refresh photo grid with a load-more footer pinned over its bottom
 * edge, and asks a registered Callbacks for more items when the user scrolls to the last one.
 * Every constructor runs init, so the grid and footer exist before getGridView or loadComplete is
 * used. Only the scroll listener shows the footer and requests data; the owner calls loadComplete
 * after adding items so the next arrival at the end can request again.
 */
package com.ixtafen.weeronline.photofeature;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ixtafen.weeronline.R;

public class PhotoGalleryGridView extends RelativeLayout {
	
	private PullToRefreshGridView mGridView;
	/**
	 * Footer whose visibility acts as the in-flight flag: while it is VISIBLE, further scroll
	 * events at the end do not call loadMore again.
	 */
	private ViewGroup mLoadMoreLayout;
	private TextView mLoadMoreTextView;
	private ProgressBar mMoreProgressBar;
	private Callbacks mCallbacks;
	
	public static final int COUNT_PER_PAGE = 20;
	
	public PhotoGalleryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PhotoGalleryGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhotoGalleryGridView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		mGridView = new PullToRefreshGridView(getContext());
		mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts dp to pixels for the current screen and truncates the result; at density 2.0,
		// 4dp padding gives 8 px and 2dp spacing gives 4 px.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics);
		final int verticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics);
		mGridView.getRefreshableView().setGravity(Gravity.CENTER);
		mGridView.getRefreshableView().setNumColumns(2);
		mGridView.getRefreshableView().setPadding(padding, padding, padding, padding);
		mGridView.getRefreshableView().setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		mGridView.getRefreshableView().setVerticalSpacing(verticalSpacing);
		mGridView.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_solar_strength));

		// Inflated with no parent, so it has no layout params of its own; the params built below
		// pin it to the bottom of this layout.
		mLoadMoreLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.photo_gallery_grid_view, null);
		mLoadMoreTextView = (TextView) mLoadMoreLayout.findViewById(R.id.load_more_textview);
		mMoreProgressBar = (ProgressBar) mLoadMoreLayout.findViewById(R.id.load_more_progressbar);
		final RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mLoadMoreLayout.setLayoutParams(lp);
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Skips the all-zero case, which would otherwise pass the end check (0 + 0 == 0)
				// and ask for more while nothing is shown.
				if(firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0) return;
				
				// True when the last item is on screen, e.g. first 12 + 8 visible == 20 total, so
				// loadMore receives 20 as the offset for the next page.
				if(firstVisibleItem + visibleItemCount == totalItemCount){
					if (mLoadMoreLayout.getVisibility() == View.GONE) {
						mLoadMoreLayout.setVisibility(View.VISIBLE);
						if(mCallbacks != null){
							mCallbacks.loadMore(totalItemCount);
						}
					}					
				}
				else{
					if (mLoadMoreLayout.getVisibility() == View.VISIBLE) {
						mLoadMoreLayout.setVisibility(View.GONE);
					}
				}				
			}
		});
		
		// The grid is added first and the footer second, so the footer is drawn over the grid's
		// bottom edge rather than under it.
		addView(mGridView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mLoadMoreLayout);
	}
	
	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}
	
	public PullToRefreshGridView getGridView(){
		return mGridView;
	}
	
	/**
	 * Hiding the footer re-arms the scroll check, so the next time the end is reached loadMore is
	 * called again.
	 */
	public void loadComplete(){
		mLoadMoreLayout.setVisibility(View.GONE);
	}
	
	public interface Callbacks{
		/**
		 * Called when the end of the grid is reached.
		 * @param offset the current number of items in the grid
		 */
		public void loadMore(final int offset);
	}
	
	public void setCallbacks(final Callbacks listener){
		mCallbacks = listener;
	}
}
