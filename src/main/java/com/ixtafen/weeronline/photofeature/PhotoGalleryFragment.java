/*
 * Shows a city's photos in a pull-to-refresh two-column grid, loads them from the server page by
 * page, and starts the pick-and-upload flow for a new photo. onCreate restores the cached photo
 * list from a file and the per-city update times from preferences, then starts LoadGalleryList.
 * Its status result decides what happens next: keep the cache, fetch the next page, or reload the
 * count and first page through LoadNumberOfThumbnails and LoadThumbnails. Every path ends in
 * initView, which appends unflagged photos to mModels, the list the adapter is built over. A local
 * broadcast drops photos flagged elsewhere, a gesture listener slides the host's top bar on
 * scroll, and onStop writes the list and times back.
 */
package com.ixtafen.weeronline.photofeature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ixtafen.androidlib.utils.LoadTask;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.StatusWrapper;
import com.ixtafen.weeronline.network.APIHelper;
import com.ixtafen.weeronline.network.JsonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a PhotoGalleryActivity host, because onCreateView casts getActivity() to it and most loads
 * read its static location model.
 */
public class PhotoGalleryFragment extends Fragment {

	/** The Constant CAMERATEMPFILE. */
	public static final String CAMERATEMPFILE = "/tmpcamerapivitefile.jpg";

	/** The camera request. */
	protected static final int CAMERA_REQUEST = 0;

	/** The gallery picture. */
	protected static final int GALLERY_PICTURE = 1;

    /**
     * Preference key under which mSavedTime is stored as JSON text, in a preferences file named
     * after the activity's local class name.
     */
    private static final String PREFERENCES_KEY = "datetimeValues";

    private View mMainView;

    private PhotoGalleryGridView mPhotoGallery;

    /**
     * City ID mapped to the server update time of that city's last first-page load;
     * LoadGalleryList compares it with the server's time to decide whether the cache is still
     * current.
     */
    private HashMap<String, Long> mSavedTime;

    private PullToRefreshGridView mGridView;

	/**
	 * The adapter is built over this same list instance, so clear, add and remove here show in the
	 * grid after notifyDataSetChanged.
	 */
	private ArrayList<PhotoModel> mModels = new ArrayList<PhotoModel>();

    private View mEmptyImageView;

    private TextView mEmptyStateTextView;

    /**
     * Total photo count reported by the server; -1 means unknown, which forces a full reload in
     * LoadGalleryList and an extra page request in updateGallery.
     */
    private int mCountOfAllThumbnails = -1;

    /**
     * Photos skipped in initView because they are flagged; added to mModels.size() when judging
     * whether more pages exist.
     */
    private int mCountOfAllFlaggedPictures = 0;

    /**
     * Set by checkURi and closed in onDestroy.
     */
    private Cursor mCursor;

	 private GestureDetectorCompat mDetector;

	 private RelativeLayout mTopBar;

	 /**
	  * Read in a posted runnable after layout, so it is 0 until the first layout pass.
	  */
	 private int mTopBarHeight;

	 private Handler mHandler;

	 /**
	  * Set for 500 ms after a top-bar animation starts, so scroll events in that window start no
	  * second animation.
	  */
	 private boolean mIsAnimating;

	 /**
	  * True while the top bar is pushed up out of view.
	  */
	 private boolean mIsDown;

	 /**
	  * Keeps updateGallery from starting a second page load; cleared at the end of
	  * LoadGalleryList.onPostExecute.
	  */
	 private boolean mIsLoading;

	/**
	 * Latest status from a status task; initView uses it to pick the empty-state text.
	 */
	private StatusWrapper mStatus;

	/**
	 * Slides a view by animating its top margin between 0 and minus the target height; the view's
	 * layout params must be LinearLayout params or the cast fails.
	 */
	public class HeightAnim extends Animation {

		Button button;

		int targetMargin;

		View view;

		boolean direction;

		public HeightAnim(View view, int targetHeight, boolean direction) {
			 this.view = view;
			 this.targetMargin = targetHeight;
			 this.direction = direction;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			 // When direction is true the margin goes from 0 to -target (hide), otherwise from
			 // -target to 0 (show); with target 120 at time 0.25, hide gives -30 and show gives
			 // -90.
			 int margin = direction ? -(int) (targetMargin * interpolatedTime) : -(int) (targetMargin * (1 - interpolatedTime));
			 ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = margin;
			 // Changing the margin alone does not move the view; requestLayout makes the new
			 // margin take effect on each frame.
			 view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			 super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			 return true;
		}
  }

	 class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		 @Override
		 public boolean onDown(MotionEvent event) {
			 return false;
		 }

		 /**
		  * distanceY is positive when the content scrolls forward; once the grid is past its first
		  * row, scrolling forward hides the bar and scrolling back shows it.
		  */
		 @Override
		 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			 Log.d("scrolling","scrolling" + distanceX + " ," + distanceY);

			 		 // While the first row is visible the bar is left in whatever state it is in.
			 		 if(mGridView.getRefreshableView().getFirstVisiblePosition() == 0) {
			 			// GridView will handle the event
			 		 }
			 		 else {
			 			 if (!mIsAnimating && distanceY < 0 && mIsDown == true) {
			 				// Scrolling back while the bar is hidden; mIsDown becomes false, so
			 				// HeightAnim runs in the show direction.
			 				mIsAnimating = true;
				 			 mIsDown = false;

				 			final Animation a = new HeightAnim(mTopBar, mTopBarHeight, mIsDown);
				 			a.setDuration(100);
				 			a.setInterpolator(new AccelerateInterpolator(1.0f));
				 			mTopBar.startAnimation(a);
				 			// The 500 ms lock outlasts the 100 ms animation, so rapid direction
				 			// changes cannot stack animations.
				 			mHandler.postDelayed(new Runnable() {
				 			    @Override
				 			    public void run() {
				 			       mIsAnimating = false;
				 			    }
				 			}, 500);
			 			}
			 			else if(!mIsAnimating && distanceY > 0 && mIsDown == false) {
			 				// Scrolling forward while the bar is shown; mIsDown becomes true, so
			 				// HeightAnim hides it.
			 				mIsAnimating = true;
				 			mIsDown = true;

				 			final Animation a = new HeightAnim(mTopBar, mTopBarHeight, mIsDown);
				 			a.setDuration(100);
				 			a.setInterpolator(new AccelerateInterpolator(1.0f));
				 			mTopBar.startAnimation(a);

				 			mHandler.postDelayed(new Runnable() {
				 			    @Override
				 			    public void run() {
				 			       mIsAnimating = false;
				 			    }
				 			}, 500);
			 			}
			 		 }

			 		  // Returns true, so the gesture detector treats every scroll as consumed.
			 		  return true;
		 }
	 }


	 /**
	  * Handles the "flag_photo" local broadcast by removing each listed photo, matched by image
	  * ID, from the grid.
	  */
	 private BroadcastReceiver mFlagPhotoReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	// Does nothing until initView has set a PhotoGalleryAdapter on the grid.
	        	if(mGridView.getRefreshableView().getAdapter() instanceof PhotoGalleryAdapter) {
		        	PhotoGalleryAdapter adapter = (PhotoGalleryAdapter) mGridView.getRefreshableView().getAdapter();
		            Bundle extras = intent.getExtras();
		            ArrayList<PhotoModel> models = extras.getParcelableArrayList(PhotoGalleryDetailImageActivity.FLAGGED_IMAGE);
		            if(models != null && models.size() > 0) {
		            	for (PhotoModel photoModel : models) {
			            	for (PhotoModel tmpModel : mModels) {
			            		if(tmpModel.getmImageID().equals(photoModel.getmImageID())) {
			            			// The break is required: continuing the for-each after remove
			            			// would throw ConcurrentModificationException. It also means
			            			// only the first entry with a given ID is removed.
			            			mModels.remove(tmpModel);
			            			break;
			            		}
			            	}
						}

		            	adapter.notifyDataSetChanged();
		            }
	        	}
	        }
	    };

    static Fragment newInstance(String cityID) {
        return new PhotoGalleryFragment();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fresh map must exist before initSavedTimeMap, which leaves it unchanged when the
		// stored text cannot be parsed.
		mSavedTime =  new HashMap<String, Long>();
		initSavedTimeMap();
		// The cached list is restored before the status load, so the status result can compare the
		// server count with the cached size.
		restoreModels();
		loadGalleryStatus();
	}

	public void loadGalleryStatus() {
		 loadGalleryStatus(false);
	}

	/**
	 * Status is fetched for the city in PhotoGalleryActivity.sLocationModel; nothing starts
	 * without an activity, and any exception while creating or starting the task is printed, not
	 * thrown.
	 */
	public void loadGalleryStatus(boolean loadNextPage) {
		try {
			if(getActivity() != null) {
				new LoadGalleryList(getActivity(), PhotoGalleryActivity.sLocationModel.getCityID(), loadNextPage).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 // Registered here and unregistered in onDestroy.
    	 LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFlagPhotoReceiver,
    		      new IntentFilter("flag_photo"));

    	  mHandler = new Handler();
    	  mDetector = new GestureDetectorCompat(getActivity(), new MyGestureListener());

    	  mMainView = inflater.inflate(R.layout.photo_gallery_fragment, container, false);
			 mTopBar = ((PhotoGalleryActivity) getActivity()).getTopBar();
			 // The bar's height is 0 before layout, so it is read in a runnable that runs after
			 // the bar is laid out.
			 mTopBar.post(new Runnable(){
			       public void run() {
			         mTopBarHeight = mTopBar.getHeight();
			       }
			 });

    	  mEmptyImageView = mMainView.findViewById(R.id.tracker_container);
    	  mEmptyStateTextView = (TextView) mMainView.findViewById(R.id.empty_state_text);
			 mPhotoGallery = (PhotoGalleryGridView) mMainView.findViewById(R.id.grid_view);
			 mGridView = mPhotoGallery.getGridView();
			 // Pull-down reloads the status; pull-up does nothing, because paging goes through the
			 // grid's loadMore callback.
			 mPhotoGallery.getGridView().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

				 @Override
				 public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					loadGalleryStatus();
				 }

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

				}
	    	  });
    	  // Each touch goes to both the gesture detector (for the top bar) and the grid, and
    	  // counts as consumed only when the grid is past its first row.
    	  mMainView.findViewById(R.id.tracker_container).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mDetector.onTouchEvent(event);
				  mGridView.getRefreshableView().onTouchEvent(event);
	    	    return mGridView.getRefreshableView().getFirstVisiblePosition() > 0;
				}
    	  });
    	return mMainView;
    }


    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String selectedImagePath = null,filemanagerstring = null;
		// Returning from the favorites screen with OK resets the times, list and count, then
		// repeats onCreate's load; the -1 count forces a full reload.
		if(requestCode == PhotoGalleryActivity.PHOTO_FAVORITE_ACTIVITY_ID && resultCode ==  Activity.RESULT_OK) {
			 mSavedTime =  new HashMap<String, Long>();
    		 mModels.clear();
    		 mCountOfAllThumbnails = -1;
			initSavedTimeMap();
    		 restoreModels();
    		 loadGalleryStatus();
		}

		// Picked gallery images whose URI path contains "picasa" are streamed into the temp camera
		// file and that file's path is used; other URIs are resolved to a file path through
		// MediaStore.
		if (requestCode == GALLERY_PICTURE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri selectedImageUri = data.getData();

				filemanagerstring = selectedImageUri.getPath();
				if (filemanagerstring.contains("picasa")) {
					try {
						InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
						saveToFile(is);
						File file = new File(Environment.getExternalStorageDirectory()+CAMERATEMPFILE);
						Uri localUri = Uri.fromFile(file);
						filemanagerstring = localUri.getPath();

					} catch (Exception e2) {
						// If the copy fails, filemanagerstring still holds the URI's own path, and
						// that path is used below.
						Toast.makeText(getActivity(), "Error getting the image", Toast.LENGTH_LONG).show();
						e2.printStackTrace();
					}
				}
				else {
					selectedImagePath = checkURi(data.getData());
				}
			}
		}
		// The MediaStore path wins over the raw or temp-file path; for other request codes both
		// stay null and no upload screen opens.
		String imagePath = null;
		if(selectedImagePath != null) {
			imagePath = selectedImagePath;
		}
		else if(filemanagerstring != null) {
			imagePath = filemanagerstring;
		}
		if(imagePath != null) {
			// The single photo gets ID "0" and goes into a list, because the metadata screen reads
			// a list extra.
			PhotoModel model = new PhotoModel("0", imagePath, 0);
			Intent intent = new Intent(getActivity(), PhotoUploadMetadataActivity.class);
			ArrayList<PhotoModel> list = new ArrayList<PhotoModel>();
			list.add(model);
			intent.putExtra(PhotoUploadMetadataActivity.PHOTO_MODEL, list);
			// Metadata fields are attached only once the host's static metadata model has been
			// loaded.
			if(getActivity() instanceof PhotoGalleryActivity &&  PhotoGalleryActivity.sMetaDataModel != null) {
				intent.putExtra(PhotoUploadMetadataActivity.META_DATA_MODEL, PhotoGalleryActivity.sMetaDataModel.getImageMetaDataFields());
			}
			startActivityForResult(intent, PhotoGalleryActivity.PHOTO_METADATA_ACTIVITY_ID);

		}
	}

	/**
	 * Copies the stream into the temporary camera file.
	 *
	 * @param is the stream to copy
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void saveToFile(InputStream is) throws IOException  {
            // The outer finally closes the input stream even when the output file cannot be
            // opened, which throws out of this method. Errors during the copy itself are printed
            // and swallowed, leaving a partial file. Any previous temp file is overwritten.
            try {
		        File file = new File(Environment.getExternalStorageDirectory()+CAMERATEMPFILE);
            	OutputStream output = new FileOutputStream(file);
                try {
                    try {
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;

                        while ((bytesRead = is.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }

                        output.flush();
                    } finally {
                        output.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                is.close();
            }
    }

	@Override
	public void onStop() {
		super.onStop();
		// Saved on every stop, so the next onCreate can restore them.
		saveSavedTimeMap();
		saveModels();
	}

	/**
	 * Called from the grid's loadMore callback. With a count of 40 and 40 cached photos it only
	 * ends the load-more state; with count -1 or fewer photos it requests the next page.
	 */
	public void updateGallery() {
		if(!mIsLoading) {
	        if (mCountOfAllThumbnails != -1 && mCountOfAllThumbnails <= mModels.size()) {
	        	mPhotoGallery.loadComplete();
	        } else {
	            mIsLoading = true;
	            loadGalleryStatus(true);
	        }
		}
	}

	/** Empties the list and tells the grid at once: a layout before initView's notify would ask for rows no longer there. */
	private void clearModels() {
		mModels.clear();
		if (mGridView.getRefreshableView().getAdapter() instanceof PhotoGalleryAdapter) {
			((PhotoGalleryAdapter) mGridView.getRefreshableView().getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Builds a new adapter only when the list is empty or no PhotoGalleryAdapter is set; otherwise
	 * it reuses the adapter and appends to it. A null argument just refreshes the empty-state
	 * text, callbacks and refresh indicator.
	 */
	private void initView(ArrayList<PhotoModel> models) {
    	String emptyStateText = null;
		mGridView = mPhotoGallery.getGridView();
		
		if(mStatus != null && !mStatus.isGalleryEnabled()) {
			emptyStateText = getString(R.string.no_gallery_available_message, Html.fromHtml(PhotoGalleryActivity.sLocationModel.getCityName()));
		}
		else {
			emptyStateText = getString(R.string.no_photos_maak, Html.fromHtml(PhotoGalleryActivity.sLocationModel.getCityName()));
		}
		
		mEmptyStateTextView.setText(emptyStateText);
		mGridView.setEmptyView(mEmptyImageView);
		mPhotoGallery.setCallbacks(new PhotoGalleryGridView.Callbacks() {

			@Override
			public void loadMore(int totalCount) {
				updateGallery();
			}
		});
		boolean keepOldValues = true;
		// Stops the pull-to-refresh indicator started by a pull-down.
		mGridView.onRefreshComplete();
		PhotoGalleryAdapter adapter = null;

		if (keepOldValues && mGridView.getRefreshableView().getAdapter() instanceof PhotoGalleryAdapter) {
			adapter = (PhotoGalleryAdapter) mGridView.getRefreshableView().getAdapter();
		}

		if (mModels.size() == 0 || adapter == null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);

			// Each column is half the screen width minus three 5 dp paddings; on a 1080 px screen
			// at density 3, padding is 15 and the width is 540 - 45 = 495.
			int width = (metrics.widthPixels / 2) - (padding * 3);
			mGridView.getRefreshableView().setColumnWidth(width);
			mGridView.getRefreshableView().setVerticalSpacing(padding);
			mGridView.getRefreshableView().setHorizontalSpacing(mGridView.getPaddingRight());
			adapter = new PhotoGalleryAdapter(getActivity(), R.layout.photo_gallery_item, R.id.photo_gallery_thumb, mModels, width);

			mGridView.setAdapter(adapter);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	               new OpenFullScreenImage(getActivity(), PhotoGalleryActivity.sLocationModel.getCityID(), position).execute();
				}
			});
		}

		if (models != null) {
			// Photos whose IDs FlagImageHelper lists as flagged are left out and counted in
			// mCountOfAllFlaggedPictures.
			ArrayList<String> notToShowModelsIds = FlagImageHelper.getFlaggedImages(getActivity());
			 for (PhotoModel photoModel : models) {
				 if(!notToShowModelsIds.contains(photoModel.getmImageID())) {
					 mModels.add(photoModel);
				 }
				 else {
					++mCountOfAllFlaggedPictures;
				 }
			}

			adapter.notifyDataSetChanged();
		}
    }

	/**
	 * Opens the detail pager with the whole list and the tapped position; its result comes back
	 * under the detail-image request ID. An empty list is passed as the location extra.
	 */
	private void startImagePagerActivity(int position) {
        Intent intent = new Intent(getActivity(), PhotoGalleryDetailImageActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", mModels);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        intent.putExtra(PhotoGalleryDetailImageActivity.LOCATION_KEY, new ArrayList<Parcelable>());
        startActivityForResult(intent, PhotoGalleryActivity.PHOTO_GALLERY_DETAIL_IMAGE_ACTIVITY_ID);
    }

    private void initSavedTimeMap() {
	        try
	        {
	        	// If there is no activity or the stored text is missing or not valid JSON, the
	        	// exception is caught and mSavedTime keeps its previous value.
	        	String dataItemStr = getActivity().getSharedPreferences(getActivity().getLocalClassName(),Context.MODE_PRIVATE).getString(PREFERENCES_KEY, "");
				JSONObject data = new JSONObject(dataItemStr);
				mSavedTime = JsonHelper.toMap(data);
			} catch (NullPointerException e) {

			} catch (ClassCastException e) {

			} catch (JSONException e) {

			}
    }

    private void saveSavedTimeMap() {
	        try
	        {
	        	// Failures are swallowed, so the times are simply not stored that time.
	        	JSONObject data = JsonHelper.toJSON(mSavedTime);
	            SharedPreferences sharedPrefs  = getActivity().getSharedPreferences(getActivity().getLocalClassName(), Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREFERENCES_KEY, data.toString());
		        editor.commit();
			} catch (NullPointerException e) {

			} catch (ClassCastException e) {

			} catch (JSONException e) {

			}
    }

	/**
	 * Writes mModels to <external files dir>/PhotoModels/<cityID>_PhotoModel.ser; for city "123"
	 * the name is 123_PhotoModel.ser. It is skipped when external storage is unavailable or the
	 * folder cannot be made.
	 */
	private void saveModels() {
		if(getActivity().getExternalFilesDir(null) != null) {
			String fileName = PhotoGalleryActivity.sLocationModel.getCityID() + "_" + PhotoModel.class.getSimpleName() + ".ser";
			String fileDirectory;
			try {
				fileDirectory = getActivity().getExternalFilesDir(null).getCanonicalPath() + File.separator + PhotoModel.class.getSimpleName() + "s";
	            File file = new File(fileDirectory);
				boolean success = true;
				if (!file.exists()) {
					success = file.mkdirs();
				}
				if (success)
				AbstractActivity.saveObject(getActivity(), mModels, fileName, fileDirectory);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the file saveModels writes. Anything that is not an ArrayList is ignored, element
	 * types are not checked, and any exception keeps the current list. The finally block ensures
	 * mModels is never null afterwards.
	 */
	private void restoreModels() {
		if(getActivity().getExternalFilesDir(null) != null) {
			Object tmpObject = null;
			String fileName;
			String fileDirectory;
			try {
				fileName = PhotoGalleryActivity.sLocationModel.getCityID() + "_" + PhotoModel.class.getSimpleName() + ".ser";
				fileDirectory = getActivity().getExternalFilesDir(null).getCanonicalPath() + File.separator + PhotoModel.class.getSimpleName() + "s";
				File file = new File(fileDirectory);
				if (file.exists()) {
					tmpObject = AbstractActivity.loadObject(getActivity(), fileName, fileDirectory,false);
					if (tmpObject instanceof ArrayList<?>) {
						mModels = (ArrayList<PhotoModel>) tmpObject;
					}
				}
			} catch (Exception e) {
			} finally {
				if(mModels == null) {
					mModels = new ArrayList<PhotoModel>();
				}
			}
		}
	}

    @Override
   public void onDestroy() {
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFlagPhotoReceiver);
	   super.onPause();
   		super.onDestroy();
   		// Closes the cursor left open by checkURi.
   		if (mCursor != null) {
   			mCursor.close();
   		}
   	}

    /**
     * Turns a content URI into a file path by reading the MediaStore DATA column of the first row;
     * with a null URI it uses the newest external image instead.
     */
    private String checkURi(Uri data) {
		 String largeImagePath;
		if (data != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			mCursor = getActivity().getContentResolver().query(data, proj, null, null, null);
			mCursor.moveToFirst();
			// Only DATA is projected, so index 0 is that column.
			int column_index = 0;
			largeImagePath = mCursor.getString(column_index);
		} else {
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

			// Create the cursor pointing to the SDCard, newest image first
			this.mCursor = getActivity().managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");
			mCursor.moveToFirst();
			int largeimageColumnIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			largeImagePath = mCursor.getString(largeimageColumnIndex);
		}
		return largeImagePath;
	}
	
	 /**
	  * Checks the gallery status again before each tap; if the status is missing or full screen is
	  * disabled, it shows a dialog instead of the pager.
	  */
	 class OpenFullScreenImage extends LoadGalleryStatus {
			

			int	mPosition;
			
			public OpenFullScreenImage(Context context, String cityID, int position) {
	            super(context, cityID);
	            this.mPosition = position;
            }
			
			@Override
			protected void onPostExecute(StatusWrapper results) {
				super.onPostExecute(results);
	            mStatus = status;
				if(status != null && status.isFullScreenEnabled()) {
					startImagePagerActivity(mPosition);
				}
				else {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage(getResources().getString(R.string.no_fullscreen_pictures_message));
					alert.setPositiveButton(R.string.ok_label, null);
					alert.show();
				}
			}
	 }

		/**
		 * Its onPostExecute picks the next step: keep the cached list, load the next page, reload
		 * the count and first page, or clear everything to the empty state.
		 */
		public class LoadGalleryList extends LoadGalleryStatus {

		boolean mLoadNextPage;

			public LoadGalleryList(Context context, String cityID, boolean loadNextPage) {
	            super(context, cityID);
	            this.mLoadNextPage = loadNextPage;
	        }

			 @Override
			 protected void onPostExecute(StatusWrapper results) {
				 super.onPostExecute(results);
		            mStatus = status;
		        	Long currentValue = mSavedTime.get(PhotoGalleryActivity.sLocationModel.getCityID());

		        	if(getActivity() != null) {
		        		// The host's camera button follows the status's uploads flag whenever a
		        		// result arrives.
		        		if(results != null) {
		        			((PhotoGalleryActivity) getActivity()).setEnableCameraButton(status.isUploadsEnabled());
		        		}

					if(results != null && results.isGalleryEnabled()) {
						// The cache is kept when the count is known and either the gallery is not
						// expired or the saved time for this city is at least the server's last
						// update time, e.g. saved 1000 against server 900.
						if(mCountOfAllThumbnails != -1 && (!results.galleryIsExpired() || (currentValue != null && currentValue.compareTo(results.getTimeOfLastUpdate()) >= 0))) {
							boolean newPictureIsAvailble = false;
						// More photos exist when the total exceeds cached plus flagged photos: a
						// count of 50 with 40 cached and 2 flagged gives 50 > 42, so a next-page
						// request loads another page.
						if (mCountOfAllThumbnails == -1 || (mCountOfAllThumbnails > 0 && mCountOfAllThumbnails > mModels.size() + mCountOfAllFlaggedPictures)) {
								newPictureIsAvailble = true;
						}
							if (mLoadNextPage && newPictureIsAvailble) {
								loadNextPage();
							}
						else  {
								 initView(null);
					}
				}
				else {
							// Otherwise the count and first page are reloaded, and the server time
							// is passed along to be saved once thumbnails arrive.
							updatePhotoModels(results.getTimeOfLastUpdate());
				}
			}
				else {
						// The toast is skipped when the status says the gallery is disabled; in
						// every case here the count is reset and the grid shows its empty state.
						if(status == null || status.isGalleryEnabled()) {
							Toast.makeText(getActivity(), getResources().getString(R.string.no_photos_msg), Toast.LENGTH_SHORT).show();
						}

					mCountOfAllThumbnails = -1;
					clearModels();
					 initView(null);
		        		}
		        	}
					// Runs even without an activity, so paging is never left locked.
					mIsLoading = false;
		        	mPhotoGallery.loadComplete();

			 }

			/**
			 * Starts both tasks one after the other; each writes its result on the UI thread.
			 */
			private void updatePhotoModels(Long serverCacheDateTime) {
				 new LoadNumberOfThumbnails(getActivity(), mCityID).execute();
				 new LoadThumbnails(getActivity(), mCityID, serverCacheDateTime).execute();
			}

			private void loadNextPage() {
				new LoadThumbnails(getActivity(), mCityID, true).execute();
			}

	}

	/**
	 * One constructor loads the first page and remembers the server time; the other loads the page
	 * after the last cached photo.
	 */
	private class LoadThumbnails extends LoadTask<Void, Void, ArrayList<PhotoModel>> {

		String mCityID;

		boolean mLoadNextPage;

		Context mContext;

		Long mServerCacheDateTime;

		LoadThumbnails(Context context, String cityID, Long serverCacheDateTime) {
			super(context,context.getResources().getString(R.string.loading_gallery_status_label));
			mCityID = cityID;
			mContext = context;
			mServerCacheDateTime = serverCacheDateTime;
		}

		LoadThumbnails(Context context, String cityID, boolean loadNextPage) {
			super(context,getResources().getString(R.string.loading_gallery_status_label));
			mCityID = cityID;
			mContext = context;
			mLoadNextPage = loadNextPage;
		}

		@Override
		protected ArrayList<PhotoModel> doInBackground(Void... params) {
			ArrayList<PhotoModel> models = null;
			if (AppStatus.getInstance(mContext).isConnected()) {
				int pageID = 0;
				if (mLoadNextPage) {
					// The page ID is the last cached photo's ID parsed as an integer (e.g. "4521"
					// gives 4521). This needs a non-empty list with numeric IDs.
					pageID = Integer.valueOf(mModels.get(mModels.size() - 1).getmImageID());
				}
				// Asks for 320x480 thumbnails, COUNT_PER_PAGE per page; when offline, models stays
				// null.
				models = APIHelper.getThumbnailsByGeoID(mContext, mContext.getResources().getConfiguration().locale.getLanguage(), AbstractActivity.sFormat, mCityID, 320, 480, PhotoGalleryGridView.COUNT_PER_PAGE, pageID);
            }
			return models;
		}

		@Override
		protected void onPostExecute(ArrayList<PhotoModel> results) {
			super.onPostExecute(results);

			// A successful first-page load records the server time for the city and clears the
			// list, so the page replaces the cache; next-page results are appended. A null result
			// leaves the list unchanged.
			if (results != null && !mLoadNextPage) {

                if(mSavedTime != null) {
					mSavedTime.put(mCityID, mServerCacheDateTime);
				}
				if(mModels != null) {
					clearModels();
				}
			}

			initView(results);
		}
	}

	/**
	 * Fetches the total photo count for the city; when offline or when the call yields null, the
	 * previous count is kept.
	 */
	private class LoadNumberOfThumbnails extends AsyncTask<Void, Void, Integer> {

		String mCityID;

		Context mContext;

		LoadNumberOfThumbnails(Context context, String cityID) {
			mCityID = cityID;
			mContext = context;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			 Integer numberOfThumbnails = null;
			if (AppStatus.getInstance(mContext).isConnected()) {
				numberOfThumbnails = APIHelper.getNumberImageByGeoID(mContext, mContext.getResources().getConfiguration().locale.getLanguage(), AbstractActivity.sFormat, mCityID);
			}
			return numberOfThumbnails;
		}

		@Override
		protected void onPostExecute(Integer results) {
			super.onPostExecute(results);
			if (results != null) {
				mCountOfAllThumbnails = results;
			}

		}
	}
}
