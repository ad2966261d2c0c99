/*
 * Shows the photo gallery for one location and lets the user take or pick a photo to upload.
 * onCreate takes the location from the first LOCATION_MODEL entry of the launching intent, or
 * falls back to the current location, and then installs a gallery fragment for its city. The
 * camera button runs a status task, and when that task finishes a dialog offers the library or the
 * camera. A camera shot is written to a file whose path survives recreation, and that file is then
 * handed to the metadata screen. The activity binds to UploadService while started and listens for
 * its local broadcasts while resumed, which drive the progress bar, toasts and the progress or
 * try-again panels.
 */
package com.ixtafen.weeronline.photofeature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.StatusWrapper;
import com.ixtafen.weeronline.UploadService;
import com.ixtafen.weeronline.locations.FavoritesActivity;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PhotoGalleryActivity extends AbstractActivity
{
	/**
	 * Request code for the camera capture; onActivityResult handles only this request code itself
	 * and forwards every other result to the current fragment.
	 */
	protected static final int CAMERA_REQUEST               = 0;
	/**
	 * Request code for the library picker; its result is not handled here but passed on to the
	 * current fragment.
	 */
	protected static final int GALLERY_PICTURE              = 1;
	public static final int GALLERY_INTENT_CALLED           = 2234;
	public static final int GALLERY_KITKAT_INTENT_CALLED    = 2235;

	/**
	 * Extra key for an ArrayList of LocationModel, of which only the first element is used.
	 */
	public static final String LOCATION_MODEL = "locationModel";
	static final int PHOTO_GALLERY_DETAIL_IMAGE_ACTIVITY_ID = 267;
	static final int PHOTO_METADATA_ACTIVITY_ID             = 263;
	/**
	 * When the favorites screen returns RESULT_OK, sLocationModel is reset to sCurrentLocation.
	 */
	static final int PHOTO_FAVORITE_ACTIVITY_ID             = 269;
	/**
	 * Bundle key under which mPicturePath is saved and restored.
	 */
	private static final String STATE_PICTURE_PATH          = "STATE_PICTURE_PATH";
	    
	/**
	 * The fragment now in fragment_container; forwarded activity results and post-upload reloads
	 * go to it.
	 */
	private Fragment 				mCurrentFragment        = null;
    /**
     * Absolute path of the file the camera is told to write; createImageFile sets it before the
     * camera starts and the camera result reads it back.
     */
    private String				    mPicturePath;       
    private Intent 			        mPictureActionIntent    = null;
    private ProgressBar             mProgressBar            = null;
    /**
     * Static, so it outlives this instance and is shared within the package; onCreate sets it, and
     * onResume and the camera click read it.
     */
    static LocationModel	        sLocationModel          = null;
    private RelativeLayout          mTopBar;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; cancelUpload
     * acts only while it is true.
     */
    private boolean                 mBound                  = false;    
    private Context                 mContext                = null;    
    private ImageButton             mCameraButton;        
    /**
     * Null until the first connection; while it is null, checkProgressBar cannot query the upload
     * thread and leaves the panels as they are.
     */
    private UploadService           mUploadService;
       
    /**
     * Starts as an empty model and is replaced after each LoadMetaDataModel run, with null when
     * that run found no connection.
     */
    static ImageMetaDataModel       sMetaDataModel          = new ImageMetaDataModel();

    /**
     * Loads the gallery status for a city, then opens the library-or-camera dialog once the base
     * task's own post-processing is done.
     */
    class UploadPhoto extends LoadGalleryStatus
    {
        public UploadPhoto(Context context, String cityId)
        {
            super(context, cityId);
        }

        @Override
        protected void onPostExecute(StatusWrapper results)
        {
        	super.onPostExecute(results);        	
        	
            startDialog();
        }
    }
    	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photo_gallery);
				
		mContext = this;	
		
		// The system may end this activity while the camera is in front; the photo's file is kept.
		if (savedInstanceState != null)
			mPicturePath = savedInstanceState.getString(STATE_PICTURE_PATH);
				
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setMax(100);
        
        mCameraButton = (ImageButton) findViewById(R.id.topbar_camera_button);        
        mCameraButton.setVisibility(View.VISIBLE);
        
        mTopBar = (RelativeLayout) findViewById(R.id.topbar);   
				
		ArrayList<LocationModel> pointsExtra = getIntent().getExtras().getParcelableArrayList(LOCATION_MODEL);
		
        // The fallback covers an absent list, an empty list, or a null first element.
        if(pointsExtra != null && pointsExtra.size() > 0 && pointsExtra.get(0) != null)
        {
        	sLocationModel = pointsExtra.get(0);
        	
			// Logs an analytics event keyed by the geo area id; the event name tells which branch
			// was taken.
			HashMap<String,String> flurryContent = new HashMap<String,String>();
			flurryContent.put("Location", String.valueOf(sLocationModel.getGeoAreaID()));
			MeasurementHelper.logFlurry("Photo Gallery / Not-Photos Tab", flurryContent);
        }
        else
        {
        	sLocationModel = sCurrentLocation;
        	
			HashMap<String,String> flurryContent = new HashMap<String,String>();
			flurryContent.put("Location", String.valueOf(sLocationModel.getGeoAreaID()));        	
        	MeasurementHelper.logFlurry("Photo Gallery / Photos Tab", flurryContent);
        }
        
        swapPhotoGalleryFragment(sLocationModel.getCityID());
	}
	
    @Override
    protected void onStart()
    {
        super.onStart();
        
        Intent intent = new Intent(this, UploadService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later and
        // asynchronously, not within this call.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onPause()
    {    	
    	// Paired with the registration in onResume, so upload broadcasts sent while the activity
    	// is paused are not received.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
    
	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{    
		super.onResume();
	    
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(UploadService.UPLOAD_SERVICE_NOTIFICATION));
		
		TextView city = (TextView)findViewById(R.id.city);
     	// Html.fromHtml decodes markup and entities in the stored names; the appended "change"
     	// label sits on the city row that opens the favorites screen.
     	city.setText(Html.fromHtml(sLocationModel.getCityName()).toString() + " " + getString(R.string.change));
		 
     	TextView country = (TextView)findViewById(R.id.country);
	    country.setText(Html.fromHtml(sLocationModel.getCountryName()).toString());
		
		mCameraButton.setOnClickListener(new View.OnClickListener() {
				
		    
			@Override
			public void onClick(View v) {
				// Every click starts a new status task; the choice dialog appears only after that
				// task completes.
				new UploadPhoto(PhotoGalleryActivity.this, sLocationModel.getCityID()).execute();				
			}
		});

	    // Camera.getNumberOfCameras exists only from Gingerbread on; on older devices the button
	    // keeps its listener.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	    {
	        int numCameras = Camera.getNumberOfCameras();

	        if(numCameras == 0)
	        {
	    		mCameraButton.setBackgroundResource(R.drawable.camera_disabled);	    	
	    		// This clears the listener set just above, so a device without cameras does
	    		// nothing on tap.
	    		mCameraButton.setOnClickListener(null);
	        }
	    }				
		
		View layout = findViewById(R.id.city_container);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.d("WEERONLINE","weather_topbar was tapped");
				// The favorites result comes back through onActivityResult under
				// PHOTO_FAVORITE_ACTIVITY_ID.
				startActivityForResult(new Intent(mContext, FavoritesActivity.class), PHOTO_FAVORITE_ACTIVITY_ID);		    
			}
		});
		
		Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopUpload();		    
			}
		});
		TextView tryAgain = (TextView)findViewById(R.id.tryAgain);
		// Replaces the other paint flags on this view.
		tryAgain.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		tryAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UploadService.needRewriteModel();
				Log.d("Progress", "onClick");
				checkProgressBar();	
			}
		});
		Log.d("Progress", "onResume");
		// This runs on every resume; if the service is not yet connected, the panels are left
		// unchanged and onServiceConnected re-checks them.
		checkProgressBar();	
		
		findViewById(R.id.close_notification_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the stored upload queue; the check that follows then finds nothing to
				// send and hides both panels.
				clearImageQueue(mContext, true);
				Log.d("Progress", "notificationbuttonclose");
				checkProgressBar();				
			}
		});			
	}
	
	public RelativeLayout getTopBar()
	{
		return mTopBar;
	}
	
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Unbound even when not connected (yet or any more): onStart always binds.
        unbindService(mConnection);
        mBound = false;
    }
        
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target path, so a result that arrives after the activity is recreated
        // still finds the file.
        outState.putString(STATE_PICTURE_PATH, mPicturePath);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
    
    /**
     * Enabling restores the normal camera drawable; disabling switches to camera_disabled as well
     * as blocking clicks.
     */
    public void setEnableCameraButton (Boolean enable)
    {
    	mCameraButton.setEnabled(enable);
    	
    	if (enable == true)
    		mCameraButton.setBackgroundResource (R.drawable.camera);
    	else
    		mCameraButton.setBackgroundResource (R.drawable.camera_disabled);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);	    
	    ((ViewGroup)mTopBar.getParent()).invalidate();
	    
	    // With a null mPicturePath, meaning no capture file was recorded, a camera result is
	    // ignored.
	    if(requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) 
	    {
	    	if (mPicturePath != null)
	    	{
		        PhotoModel photoModel = new PhotoModel("0", mPicturePath, 0);
		        
		        Intent intent = new Intent(this, PhotoUploadMetadataActivity.class);
		        
		        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
		            
		        photos.add(photoModel);

		        intent.putExtra(PhotoUploadMetadataActivity.PHOTO_MODEL, photos);

		        // Null after an offline metadata load, in which case the metadata screen gets no
		        // field list.
		        if (sMetaDataModel != null)
		        	intent.putExtra(PhotoUploadMetadataActivity.META_DATA_MODEL, sMetaDataModel.getImageMetaDataFields());

		        startActivityForResult(intent, PHOTO_METADATA_ACTIVITY_ID);
	    	}
	    
	    } 
	    else 
	    { 	    
	        // Only the favorites screen's RESULT_OK switches the location; every non-camera result
	        // is still passed to the fragment.
	        if(requestCode == PHOTO_FAVORITE_ACTIVITY_ID && resultCode == Activity.RESULT_OK)
	        	sLocationModel = sCurrentLocation;
	            
            if (mCurrentFragment != null)
                mCurrentFragment.onActivityResult(requestCode, resultCode, data);
            
            // A confirmed metadata screen may have queued a new upload, so the panels are
            // re-evaluated.
            if(requestCode == PHOTO_METADATA_ACTIVITY_ID && resultCode == Activity.RESULT_OK) 
            {
		        Log.d("Progress", "Metadata");
            	checkProgressBar();	
            }
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private void swapPhotoGalleryFragment(String cityId)
	{		     
	    // A new fragment is built on every call, and replace removes whatever fragment the
	    // container held.
	    mCurrentFragment = PhotoGalleryFragment.newInstance(cityId);
    
	    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

	    transaction.replace(R.id.fragment_container, mCurrentFragment);	
	    transaction.commit();
	}
	
	private void stopUpload()
	{
        // Asks for confirmation; "yes" cancels through the bound service, while "no" only shows a
        // toast and the upload continues.
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(getResources().getString(R.string.upload_stop_title));
        myAlertDialog.setMessage(getResources().getString(R.string.upload_stop_text));
        myAlertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface arg0, int arg1) {
	     	cancelUpload();
         }
        });
        myAlertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface arg0, int arg1) {
        	Toast.makeText(PhotoGalleryActivity.this, getResources().getString(R.string.continue_upload), Toast.LENGTH_SHORT).show();
         }
        });
        myAlertDialog.show();

	}
	
	private void startDialog()
	{
        // The positive button opens the library and the negative button opens the camera.
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(getString(R.string.upload_title));
        myAlertDialog.setPositiveButton(getString(R.string.library), new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface arg0, int arg1)
        {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
	        {
	        	// Open the image gallery and handle the results.
	            mPictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
	            mPictureActionIntent.setType("image/*");
	            mPictureActionIntent.putExtra("return-data", true);
	            startActivityForResult(mPictureActionIntent, GALLERY_PICTURE);
	        }
	        else
	        {
	        	mPictureActionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        	startActivityForResult(mPictureActionIntent, GALLERY_PICTURE);
	        }
        }
        });
        myAlertDialog.setNegativeButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
        	 dispatchTakePictureIntent(CAMERA_REQUEST);
         }
        });
        myAlertDialog.show();
         
        //update metadata settings
        new LoadMetaDataModel(this).execute();
	}
	
	/**
	 * Returns false when no camera app resolves or the file cannot be created; startDialog ignores
	 * the result.
	 */
	private boolean dispatchTakePictureIntent(int actionCode) 
	{
		boolean success = false;
		
	    if(isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
	    {
	    	// There is an app on the phone that can take a picture
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
			File f = null;
					
			try {
				// createImageFile also stores the path in mPicturePath, which the camera result
				// depends on.
				f = createImageFile();
			} catch (IOException e)
			{
				return false;
			}
			
			// With EXTRA_OUTPUT, the camera writes the full image to this file, so the result is
			// read from mPicturePath rather than from the returned intent.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			
			// Start intent for getting an picture from the camera
			startActivityForResult(takePictureIntent, actionCode);
			
			success = true;
	    }

	    return success;
	}
	
	/**
	 * True when at least one activity matches the action with the default category.
	 */
	private boolean isIntentAvailable(Context context, String action)
	{
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
		
	private File createImageFile() throws IOException
	{
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "sneppers_" + timeStamp + "_";

	    File albumF = getAlbumDir();
	    
	    // Creates Pictures/weeronline together with any missing parent directories.
	    if (albumF.exists() == false)
	    	albumF.mkdirs();
	    
	    File imageF = new File(getAlbumDir(), imageFileName + ".jpg");
	    
	    galleryAddPic(imageF.getAbsolutePath());
	    
	    mPicturePath = imageF.getAbsolutePath();
	    
	    return imageF;
	}
	
    private void galleryAddPic(String path_with_file_name)
    {
        // Asks the media scanner to index the file; a null path sends no broadcast.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        	
        if (path_with_file_name  != null)
        {
            File f = new File(path_with_file_name);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        }                        
    }

    private File getAlbumDir()
    {
        // A weeronline subfolder of the shared public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "weeronline");
    }
    
    /**
     * The toast always shows; cancelling the service and hiding the progress panel happen only
     * while bound.
     */
    private void cancelUpload()
    {
		Toast.makeText(this, R.string.stop_upload, Toast.LENGTH_SHORT).show();
        
        if (mBound == true)
        {
        	if (mUploadService != null )
        	{
        		mUploadService.cancelUpload();
        	}        

        	findViewById(R.id.relative_layout_progress_bar).setVisibility(View.GONE);
        }
    } 
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to UploadService; cast the IBinder to get the service instance
            UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
            mUploadService = binder.getService();
            mBound = true;
            Log.d("Progress", "onServiceConnected");
            // Now that the upload thread state can be queried, the panels are re-checked.
            checkProgressBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // mUploadService keeps its last value here; only mBound is cleared.
            mBound = false;
        }
    };

    /**
     * Fetches image metadata fields in the device language in the background and publishes them to
     * sMetaDataModel on the UI thread.
     */
    private class LoadMetaDataModel extends AsyncTask<Void, Void, ImageMetaDataModel>
    {
    	/**
    	 * This field shadows the activity's mContext inside the task.
    	 */
    	Context mContext = null;
    	
    	LoadMetaDataModel(Context context)
    	{
    		mContext = context;
    	}
    	
    	@Override
    	protected ImageMetaDataModel doInBackground(Void... params)
    	{
    		if (AppStatus.getInstance(mContext).isConnected() == true)
    			return APIHelper.getMetaDataModel(mContext, getResources().getConfiguration().locale.getLanguage(), null);
    		else
    			return null;
    	}
    	
    	@Override
    	protected void onPostExecute(ImageMetaDataModel metaData)
    	{
    		super.onPostExecute(metaData);
            
    		sMetaDataModel = metaData;    		
    	}
    }
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra reads as 0, which matches none of the result branches below, so only
            // the progress refresh happens.
            int result = intent.getIntExtra(UploadService.RESULT, 0);
            int progress = intent.getIntExtra(UploadService.PROGRESS, 0);
            Log.d("XS2", "BroadcastReceiver recive: " + progress);
            
            Log.d("Progress", "Receiver");
            // Visibility is updated before the value, so a bar that was hidden appears with the
            // new progress; not once a cancel is asked, which hid the bar (the sent progress runs on).
            if (!APIHelper.sCancel) {
                checkProgressBar();
                mProgressBar.setProgress(progress);
            }
            
            // result codes: 1 = uploaded, 3 = server error, 5 = queued
            if(result == UploadService.FOTO_WAS_SENT)
            {
	            Toast.makeText(mContext, R.string.photo_uploaded, Toast.LENGTH_SHORT).show();

				// Reloads the gallery status so the newly uploaded photo can appear.
				if (mCurrentFragment instanceof PhotoGalleryFragment)
					((PhotoGalleryFragment)mCurrentFragment).loadGalleryStatus();
            }

            else if (result == UploadService.SERVER_PROBLEM)
            {
		    	Toast.makeText(mContext, R.string.server_problem_text, Toast.LENGTH_SHORT).show();
            }
            else if (result == UploadService.WIFI_NOT_AVAILABLE)
            {
		    	// Tells the user the photo was queued; the OK button only closes the dialog.
		    	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mContext);
		        myAlertDialog.setTitle(getResources().getString(R.string.upload_photo_dialog_title));
		        myAlertDialog.setMessage(R.string.photo_queued);
		        
		        myAlertDialog.setPositiveButton(getResources().getString(R.string.ok_label), null);
	        myAlertDialog.show();
            }
        }
    };
    
    /**
     * True when the Wi-Fi-only photo setting is on and the active network is not Wi-Fi; having no
     * network at all also counts. For example, with the setting on and mobile data active, it
     * returns true.
     */
    private boolean isWiFiBreak()
    {
        ConnectivityManager cm =
            (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);        
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
        boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        
        boolean isWiFiBreak = false;
        
        //WiFi setting is on and connect to Network isn't WiFi
        if(getPhotoSettingsWiFi() == true && isWiFi == false)
        	isWiFiBreak = true;
        
        return isWiFiBreak;
    }
    
    /**
     * Reads the stored queue and how many images are still to send. While the upload thread is
     * RUNNABLE, the progress panel shows; otherwise try-again shows. For example, with 2 queued
     * and a WAITING thread, try-again shows. An empty queue, zero to send, or a Wi-Fi break hides
     * both panels. A negative count or a null service leaves them unchanged.
     */
    private void checkProgressBar()
    {
        ArrayList<UploadImageModel> uploadImages = restoreUploadImageModels(this);
        int imageForSend = getImageForSend(this, uploadImages);
        if ( uploadImages.size() != 0 && imageForSend != 0 && !isWiFiBreak())
        {
	        if (imageForSend > 0 && mUploadService != null)
	        {
	        	if (mUploadService.getUploadThreadState() == Thread.State.RUNNABLE)
	        	{
		        	findViewById(R.id.relative_layout_progress_bar).setVisibility(View.VISIBLE);
	        		findViewById(R.id.relative_layout_try_again).setVisibility(View.GONE);
	        	}
	        	else
	        	{
	        		findViewById(R.id.relative_layout_progress_bar).setVisibility(View.GONE);
	        		findViewById(R.id.relative_layout_try_again).setVisibility(View.VISIBLE);
	        	}
	        }
        }
        else
        {
        	findViewById(R.id.relative_layout_progress_bar).setVisibility(View.GONE);
    		findViewById(R.id.relative_layout_try_again).setVisibility(View.GONE);
        }
    }
    
    /**
     * Works like checkProgressBar but also sets the bar to value and skips the Wi-Fi check; it
     * returns true when no image is left to send.
     */
    private boolean updateProgressValue(int value)
    {
        ArrayList<UploadImageModel> uploadImages = restoreUploadImageModels(this);
        int imageForSend = getImageForSend(this, uploadImages);

        if ( uploadImages.size() != 0 && imageForSend != 0)
        {
	        if (imageForSend > 0 && mUploadService != null)
	        {
	        	if (mUploadService.getUploadThreadState() == Thread.State.RUNNABLE)
	        	{
	        		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	        		mProgressBar.setMax(100);
	        		mProgressBar.setProgress(value);        		
		        	findViewById(R.id.relative_layout_progress_bar).setVisibility(View.VISIBLE);
	        		findViewById(R.id.relative_layout_try_again).setVisibility(View.GONE);
	        	}
	        	else
	        	{
	        		findViewById(R.id.relative_layout_progress_bar).setVisibility(View.GONE);
	        		findViewById(R.id.relative_layout_try_again).setVisibility(View.VISIBLE);
	        	}
	        }
        }
        else
        {
        	findViewById(R.id.relative_layout_progress_bar).setVisibility(View.GONE);
    		findViewById(R.id.relative_layout_try_again).setVisibility(View.GONE);
        }

        return imageForSend == 0;
    }
}
