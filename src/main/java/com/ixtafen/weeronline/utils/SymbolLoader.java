/*
 * Loads weather symbol bitmaps by code from WeerOnlineDataStorage and puts them into ImageViews.
 * Each displaySymbol call clears the view, tags it with the code and builds a short-lived
 * SymbolLoader. A cached bitmap is set at once; otherwise the view waits in sImageViewQueue while
 * a GetBitmapFromDb task decodes and scales the bytes off the UI thread. sLoadingList keeps a
 * second task from starting for a code already loading. When a task finishes, the bitmap goes into
 * the soft-reference cache and each queued view still tagged with that code receives it.
 */
package com.ixtafen.weeronline.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.WeerOnlineDataStorage;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SymbolLoader {
	
	/**
	 * 0 means not computed yet. init sets it once to display width / 512, e.g. a 768 px wide
	 * display gives 1.5.
	 */
	private static float sScaleRatio = 0;
	/**
	 * Keyed by code. The runtime may clear soft references under memory pressure, and a cleared
	 * entry makes setBitmap load the symbol again.
	 */
	private static HashMap<String, SoftReference<Bitmap>> sBmpQueue = null;
    /**
     * Views waiting for a bitmap, keyed by view, so queuing a view again replaces the code it
     * waited for.
     */
    private static HashMap<ImageView, String> sImageViewQueue = null;
    /**
     * Codes that have a task in flight.
     */
    private static ArrayList<String> sLoadingList = null;
    
    /**
     * The constructors do all the work. init must come before setBitmap, because a task reads
     * mOptions through getOptions and the scale through sScaleRatio.
     */
    private SymbolLoader(Context context, String code, ImageView imageView){
    	mContext = context;
		init(mContext);
    	setBitmap(context, code, imageView);
    }
    
    private SymbolLoader(Context context, String code, ImageView imageView, float scale){
    	mContext = context;
		init(mContext);
		// Set before setBitmap, because a cache hit calls setImage right away, and setImage reads
		// mScale.
		mScale = scale;
		setBitmap(context, code, imageView);
    }
    
    private void setBitmap(Context context, String code, ImageView imageView){
    	if(sImageViewQueue == null)
            sImageViewQueue = new HashMap<ImageView, String>();
            
        if(sBmpQueue == null)
        	sBmpQueue = new HashMap<String, SoftReference<Bitmap>>();

        // All three must hold: the key is present, the reference is non-null and its bitmap has
        // not been cleared.
        if(sBmpQueue.containsKey(code) && sBmpQueue.get(code) != null && sBmpQueue.get(code).get() != null){ //AVOID RELOADING SYMBOLIMAGES
            setImage(code, imageView);
        } else {
        	if(sLoadingList == null)
        		sLoadingList = new ArrayList<String>();
        	
        	// The view is queued even when a task for the code is already running, so that task
        	// also serves this view.
        	sImageViewQueue.put(imageView, code);
            if(!sLoadingList.contains(code)) // (PREVENT MULTIPLE CALLS TO THE DATABASE FOR THE SAME BITMAP)
            	new GetBitmapFromDb(context, code).execute();
		}
    }
    
    protected class GetBitmapFromDb extends AsyncTask<Void, Void, Bitmap>{
    	private Context mContext;
		private String mCode;
	
			public GetBitmapFromDb(Context context, String code){
				mContext = context;
				mCode = code;
				
				// The code is listed when the task is created, so another request for it before
				// this task finishes starts no new task.
				if(!sLoadingList.contains(mCode))
					sLoadingList.add(mCode);
			}
			
			@Override
			protected Bitmap doInBackground(Void...params){
				byte[] imageBytes = WeerOnlineDataStorage.getInstance(mContext).getSymbolBytes(mCode);

				if(imageBytes != null){
					// getOptions gives the enclosing loader's options, set by init to ARGB_8888.
					Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, getOptions());
					
					if(bmp != null){
						// The cache keeps each symbol at sScaleRatio alone; setImage applies a
						// caller's scale on top. On a 1024 px wide display with scale 1.2 that is
						// 2.0*1.2 = 2.4.
						return getScaledBitmap(mContext, bmp, sScaleRatio);
					}
				}
				
				// Null for missing bytes, undecodable bytes or failed scaling. Then nothing is
				// cached and the waiting views stay queued.
				return null;
			}
			
			@Override
			protected void onPostExecute(Bitmap result){
				super.onPostExecute(result);
				
				// A code whose symbol is not stored yet may be asked for again later.
				sLoadingList.remove(mCode);
				if(result != null){
					sBmpQueue.put(mCode, new SoftReference<Bitmap>(result));
					
					onImageLoaded(mCode);
				}
			}
	}

    private BitmapFactory.Options mOptions;

    /**
     * 0 means no scale beyond sScaleRatio.
     */
    private float mScale = 0;
    
	private Context mContext;


	public BitmapFactory.Options getOptions(){
    	return mOptions;
    }
    
    public void setOptions(BitmapFactory.Options options){
    	mOptions = options;
    }
    
    /**
     * Mandatory method to get the size of the screen/device.
     * This will set up a main ratio of how bitmap should be scaled.
     */
    public void init(Context context){
    	// The context is cast only while sScaleRatio is still 0, so the first caller must pass an
    	// AbstractActivity.
    	if(sScaleRatio == 0){
		    Display display = ((AbstractActivity)context).getWindowManager().getDefaultDisplay();
		    sScaleRatio = display.getWidth()/512f;
    	}

    	mOptions = new BitmapFactory.Options();

        mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mOptions.inInputShareable = true;
        mOptions.inPurgeable = true;
    }
    
   
    public static void displaySymbol(Context context, String weatherSymbolID, ImageView imageView){
		if(Utils.isValid(weatherSymbolID)){
			// An invalid code returns before this, so the view keeps its old image and tag. A
			// valid one clears any stale image and retags the view, so only this code's bitmap is
			// accepted.
			imageView.setImageDrawable(null);
			imageView.setTag(weatherSymbolID);
			// The instance is not kept; its constructor starts the lookup.
			new SymbolLoader(context, weatherSymbolID, imageView);
		}
    }
    
  //IF NO SCALE, USE DISPLAYSYMBOL WITH 2 PARAMETERS ONLY
    public static void displaySymbol(Context context, String weatherSymbolID, ImageView imageView, float scale){
		if(Utils.isValid(weatherSymbolID)){
			imageView.setImageDrawable(null);
			imageView.setTag(weatherSymbolID);
			new SymbolLoader(context, weatherSymbolID, imageView, scale);
		}
    }
    
    
    /**
     * Creates an animation for the ImageView
     *
     * @param context
     * @return An Animation
     */
    private Animation getAnimation(Context context){
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        animation.setDuration(0);
        return animation;
    }
    
    private void setImage(String code, ImageView imageView){
        SoftReference<Bitmap> bmpReference = sBmpQueue.get(code);

        if(bmpReference != null && imageView != null){
            String tag = (String) imageView.getTag();
            // The tag check drops a bitmap for a view that has since been tagged with another
            // code, e.g. a recycled list row.
            if(tag != null && tag.equals(code)){
                Bitmap bmp = bmpReference.get();
                
        		// The cache is keyed by code only and holds each symbol at sScaleRatio, so a
        		// bitmap found in the cache is scaled here by mScale alone.
        		if(mScale != 0){
        			imageView.setImageBitmap(getScaledBitmap(mContext, bmp, mScale));
        		} else {
        			imageView.setImageBitmap(bmp);
        		}
            }

        }
    }
    
    private void onImageLoaded(String image){
        // Removing through the iterator lets entries go while the map is being walked, without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<ImageView, String>> iterator = sImageViewQueue.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<ImageView, String> entry = iterator.next();
            if(entry.getValue().equals(image)){
                setImage(image, entry.getKey());
                // The entry is removed even when the tag check skipped the view, so it no longer
                // waits for this code.
                iterator.remove();
            }
        }
    }
    
    public static Bitmap getScaledBitmap(Context context, Bitmap bitmap){
    	return getScaledBitmap(context, bitmap, sScaleRatio);
    }
    
    public static Bitmap getScaledBitmap(Context context, Bitmap bitmap, final float scaleRatio){
		try {
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();

			Matrix scale_mat = new Matrix();
			// The matrix scales both sides by the same ratio, e.g. a 100x100 symbol at 1.5 becomes
			// 150x150.
			scale_mat.postScale(scaleRatio, scaleRatio);
			
			return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, scale_mat, true);
			
		} catch(IllegalArgumentException IAEx){
			Log.d("WEERONLINE", "SymbolLoader.getScaledBitmap(): " + IAEx.getMessage());
		} catch(NullPointerException NPEx){
			Log.d("WEERONLINE", "SymbolLoader.getScaledBitmap(): " + NPEx.getMessage());
		} catch(OutOfMemoryError OOMEx){
			Log.d("WEERONLINE", "SymbolLoader.getScaledBitmap(): " + OOMEx.getMessage());
			final Context finalContext = context;
	        // This can run inside doInBackground, so the toast is posted to the main looper
	        // instead of being shown from the worker thread.
	        final Handler h = new Handler(context.getMainLooper());
	        h.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(finalContext, finalContext.getString(R.string.memory_error), Toast.LENGTH_LONG).show();
				}
			});
		}
		return null;
    }
}
