/*
 * Shows a rain-radar map that can be zoomed and panned. It draws a static background, a series of
 * timed radar frames played by repeated redraws, a pointer at the location and the frame's time.
 * setup decodes the background and pointer, then starts LoadRainRadarURLs, which fetches the
 * pointer position, the image list and the first frame off the UI thread. Its onPostExecute shows
 * that frame and calls getRainRadarImages; there LoadRainRadarImages runs a pooled
 * LoadRainRadarImage per image, and addRadarImageURL puts each bitmap on the UI thread into the
 * mFrames slot that matches its URL. Touch, pinch and double-tap edit mMatrix, and onDraw applies
 * it to the canvas.
 */
package com.ixtafen.weeronline.forecast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixtafen.androidlib.utils.Utils;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.network.APIHelper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The view is its own touch listener and double-tap listener, so setup must run before the first
 * touch: it creates the two detectors that onTouch feeds.
 */
class RainRadarView extends ImageView implements View.OnTouchListener,
	GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * Delay for animating the images.
     */
    private static final int DELAY = 500;

    /**
     * Static, so every instance shares it; init creates it once, and the first context's dimension
     * fixes the text size.
     */
    private static Paint sPaint;

    /**
     * Pointer position in view pixels, before the vertical offset is added; onDraw centres
     * sBullseye on it.
     */
    int[] mCoords = new int[2];

    /**
     * NONE, DRAG or ZOOM; ACTION_MOVE pans only in DRAG.
     */
    int mode = NONE;

    static final int ZOOM = 2;

    float mSaveScale = 1.0f;  // Current saveScale
    float mMinScale = 1.0f;   // The minimum saveScale
    float mMaxScale = 3.0f;   // The maximum saveScale
    /**
     * How far the scaled map reaches past the view, so the translation may range from -mRight to
     * 0; with mWidth 400 at scale 2, mRight is 400.
     */
    float mRight, mBottom;    // Right and bottom bounds of the image
    float mWidth, mHeight;    // Width and height of overlay

    Matrix mMatrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused to read the current translation.
     */
    float[] mMatrixValues = new float[9];

    private static Bitmap sBullseye;
    private static Bitmap sBackground;

    /**
     * View width divided by 512, set in onSizeChanged; API pointer coordinates are multiplied by
     * it, so at width 1024 a point (100, 50) lands at (200, 100).
     */
    private static float sRatio;
    
    /**
     * While true, onDraw draws sFirstFrame with mRadarImage's time; addRadarImageURL clears it
     * once any frame arrives.
     */
    private boolean mShowFirstRainRadarImage;
    private boolean mDisplayRainRadar = true;
    /**
     * One slot per entry of mRadarImageURLs' image list, in the same order; a slot holds null
     * until its download lands.
     */
    private ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
    private boolean mIsPlaying = false;
    private int mPlayFrame = 0;
    private static Bitmap sFirstFrame;

    /**
     * The background tasks set this, and it picks between a no-connection toast and the
     * "change_default_map" broadcast.
     */
    static boolean INTERNET_CONNECTION = true;

    private String mDate;
    private long mLastTick = 0;

    /**
     * onDraw moves to the next frame only while this is true, so the view holds the current frame
     * while downloads are still arriving.
     */
    private boolean mFinishedLoading = false;
    /**
     * Set by startAnimation; the next onDraw uses it up to restart from frame 0 and switch
     * mIsPlaying on.
     */
    private boolean mStartPlaying = false;


    /**
     * The location model the API returned; its image list fixes how many frame slots exist and
     * which URL each slot belongs to.
     */
    private LocationModel mRadarImageURLs;
    private RadarImageModel mRadarImage;

    static String RAIN_RADAR_IMAGES_FILENAME;

    private GestureDetector mDoubleTapDetector;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Created by the first LoadRainRadarImage and emptied when a new batch of downloads starts.
     */
    private HashMap<String, Integer> retryList = null;

    /**
     * Static and never reset in this class, so only the first OutOfMemoryError in
     * getScaledRadarBitmap gets a retry; later ones are only logged.
     */
    static boolean mAlreadyOOM = false;
    
    public RainRadarView(Context context) {
	super(context);
	init(context);
    }

    public RainRadarView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(context);
    }

    /**
     * Any exception from the constructor is logged and turned into a null return.
     */
    private Thread fetchImage(RadarImageModel image) {
	Thread atask = null;
	try {
	    // Not started here: the caller's pool runs it. Null comes back if creation fails.
	    atask = new LoadRainRadarImage(getContext(), image);
	} catch (RejectedExecutionException e) {
	    Log.d("WEERONLINE", "RainRadarView.fetchImage(): " + e.getMessage());
	} catch (RuntimeException e) {
	    Log.d("WEERONLINE", "RainRadarView.fetchImage(): " + e.getMessage());
	}
	return atask;
    }

    /**
     * While true, onDraw shows the spinner next to the time and builds one if setSpinner gave
     * none.
     */
    private boolean mShowSpinner = true;
    private ProgressBar mSpinner = null;

    /**
     * Multiplies mSaveScale by scaleFactor, keeps it within [mMinScale, mMaxScale] and cuts the
     * factor to match; at mSaveScale 2.5 a factor of 1.6 would give 4.0, so mSaveScale becomes 3
     * and the factor applied is 3 / 2.5 = 1.2.
     */
    public void scale(float scaleFactor, float focusX, float focusY) {

	// Scale mode
	float origScale = mSaveScale;
	mSaveScale *= scaleFactor;
	if (mSaveScale > mMaxScale) {
	    mSaveScale = mMaxScale;
	    scaleFactor = mMaxScale / origScale;
	} else if (mSaveScale < mMinScale) {
	    mSaveScale = mMinScale;
	    scaleFactor = mMinScale / origScale;
	}

	mRight = Math.round(mWidth * (mSaveScale - 1));
	mBottom = Math.round(mHeight * (mSaveScale - 1));

	// With mMinScale at 1, this holds only once the scale is back at the minimum; then the map
	// scales about the view centre and not about the fingers.
	if (mWidth * mSaveScale <= mWidth || mHeight * mSaveScale <= mHeight) {
	    mMatrix.postScale(scaleFactor, scaleFactor, mWidth / 2, mHeight / 2);
	    if (scaleFactor < 1) {
		mMatrix.getValues(mMatrixValues);
		float x = Math.round(mMatrixValues[Matrix.MTRANS_X]);
		float y = Math.round(mMatrixValues[Matrix.MTRANS_Y]);
		if (scaleFactor < 1) {
		    // Both axes are pulled back, so the map is in place again at scale 1.
			if (mBottom + y < 0) {
			    mMatrix.postTranslate(0, -(mBottom + y));
			} else if (y > 0) {
			    mMatrix.postTranslate(0, -y);
			}
			if (mRight + x < 0) {
			    mMatrix.postTranslate(-(mRight + x), 0);
			} else if (x > 0) {
			    mMatrix.postTranslate(-x, 0);
			}
		}
	    }
	} else {
	    // Above the minimum, zoom about the pinch focus so the point under the fingers stays put.
	    mMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
	    mMatrix.getValues(mMatrixValues);
	    float x = Math.round(mMatrixValues[Matrix.MTRANS_X]);
	    float y = Math.round(mMatrixValues[Matrix.MTRANS_Y]);

	    // When zooming out, the translation is pulled back into [-mRight, 0] and [-mBottom, 0] so
	    // no empty edge shows; with mRight 400 and x at -450 this posts a shift of 50 to the
	    // right.
	    if (scaleFactor < 1) {
		if (mRight + x < 0) {
		    mMatrix.postTranslate(-(mRight + x), 0);
		} else if (x > 0) {
		    mMatrix.postTranslate(-x,  0);
		}
		if (mBottom + y < 0) {
		    mMatrix.postTranslate(0, -(mBottom + y));
		} else if (y > 0) {
		    mMatrix.postTranslate(0, -y);
		}
	    }
	}
    }

    /**
     * An injected spinner starts hidden; onDraw shows it while mShowSpinner holds.
     */
    public void setSpinner(ProgressBar spinner) {
	mSpinner = spinner;
	if (mSpinner != null) {
	    mSpinner.setVisibility(GONE);
	}
    }

    /**
     * Parses text with inFormat in the default locale and formats it with outFormat in the
     * resources' locale; on a ParseException it logs and returns "", so callers get an empty label
     * rather than null.
     */
    private static String formatDate(Context ctx, String text,
	    String inFormat, String outFormat) {
	String result = "";
	try {
	    SimpleDateFormat sdf = new SimpleDateFormat(outFormat, ctx.getResources().getConfiguration().locale);
	    Date d = new SimpleDateFormat(inFormat).parse(text);
	    result = sdf.format(d);
	} catch (ParseException e) {
	    Log.e("WEERONLINE", "formatDate()" + e.getMessage());
	}
	return result;
    }

    /**
     * Passes APIHelper.getBitmap's result through, null included. On OutOfMemoryError it runs the
     * GC and, only the first time mAlreadyOOM is seen false, waits 100 ms and tries once more;
     * otherwise it logs and returns null.
     */
    private static Bitmap getScaledRadarBitmap(Context context, String url) {
	Bitmap ret = null;
	try {
	    ret = APIHelper.getBitmap(context, url);
	    if (ret == null) {
		return null;
	    } else {
		return ret;
	    }
	} catch (OutOfMemoryError e) {
	    System.gc();
	    if (!mAlreadyOOM) {
		mAlreadyOOM = true;
		try {
		    Thread.sleep(100);
		} catch (InterruptedException e1) {
		    e1.printStackTrace();
		}
		return getScaledRadarBitmap(context, url);
	    } else {
		Log.d("WEERONLINE", "RainRadarView.getScaledRadarBitmap(): "
			+ e.getMessage());	
	    }
	}
	return ret;
    }

    /**
     * Static, so it only makes the shared paint; the other drawing state is set up in setup.
     */
    private static void init(Context context) {
	if (sPaint == null) {
	    sPaint = new Paint();
	    sPaint.setColor(Color.BLACK);
	    sPaint.setStyle(Paint.Style.FILL);
	    sPaint.setAntiAlias(true);
	    sPaint.setTextSize(context.getResources()
		    .getDimensionPixelSize(R.dimen.rain_radar_size));
	}
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
	// Both detectors see every event first; the scale listener can switch mode to ZOOM before the
	// switch below reads it.
	mScaleGestureDetector.onTouchEvent(event);
	mDoubleTapDetector.onTouchEvent(event);

	mMatrix.getValues(mMatrixValues);
	float x = mMatrixValues[Matrix.MTRANS_X];
	float y = mMatrixValues[Matrix.MTRANS_Y];

	PointF currentPoint = new PointF(event.getX(), event.getY());

	switch (event.getAction()) {

	case MotionEvent.ACTION_DOWN:
	    // The start point is kept for click detection and the last point for incremental panning.
	    mLastPoint.set(event.getX(), event.getY());
	    mStartPoint.set(mLastPoint);
	    mode = DRAG;
	    break;

	case MotionEvent.ACTION_MOVE:
	    if (mode == DRAG) {
		float deltaX = currentPoint.x - mLastPoint.x; 
		float deltaY = currentPoint.y - mLastPoint.y;
		float scaleWidth = Math.round(mWidth * mSaveScale);
		float scaleHeight = Math.round(mHeight * mSaveScale);
		if (scaleWidth < mWidth) {
		    deltaX = 0;
		    if (deltaY > -y) {
			deltaY = -y;
		    } else if (deltaY < -(mBottom + y)) {
			deltaY = -(mBottom + y);
		    }
		} else if (scaleHeight < mHeight) {
		    deltaY = 0;
		    if (x + deltaX > 0) {
			deltaX = -x;
		    } else if (x + deltaX < -mRight) {
			deltaX = -(mRight + x);
		    }	
		} else {
		    // At normal scale the horizontal translation stays within [-mRight, 0]: with x -350,
		    // deltaX -100 and mRight 400, x + deltaX is -450, so deltaX becomes -50.
		    if (x + deltaX > 0) {
			deltaX = -x;
		    } else if (x + deltaX < -mRight) {
			deltaX = -(mRight + x);
		    }
		    /*
		     * Take the scaled vertical offset of the view into account
		     * when clamping the vertical movement.
		     */
		    float offset = RainRadarFragment.offsetY * (mSaveScale - 1);
		    // The vertical translation is kept between -(mBottom + offset) and -offset, so the
		    // map's top edge, drawn offsetY down, cannot be dragged into view.
		    if (deltaY > -(y + offset)) {
			deltaY = -(y + offset);
		    } else if (deltaY < -(mBottom + y + offset)) {
			deltaY = -(mBottom + y + offset);
		    }
		}
		mMatrix.postTranslate(deltaX, deltaY);
		// Moving the last point makes each ACTION_MOVE apply only the movement since the previous
		// event.
		mLastPoint.set(currentPoint.x, currentPoint.y);
	    }
	    break;

	case MotionEvent.ACTION_UP:
	    mode = NONE;
	    // A release within CLICK (3) pixels of the press on both axes counts as a click.
	    int xDiff = (int) Math.abs(currentPoint.x - mStartPoint.x);
	    int yDiff = (int) Math.abs(currentPoint.y - mStartPoint.y);
	    if (xDiff < CLICK && yDiff < CLICK) {
		performClick();
	    }
	    break;

	case MotionEvent.ACTION_POINTER_UP:
	    // Dropping to NONE when a finger lifts after a pinch keeps the remaining finger from
	    // panning until the next ACTION_DOWN.
	    mode = NONE;
	    break;
	}

	// The matrix is pushed to the view after every event, whatever changed it: drag, pinch or
	// double tap.
	setImageMatrix(mMatrix);
	/* Redraw */
	invalidate();
	return true; // indicate event was handled
    }

    public boolean onDown(MotionEvent e) {
	return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2,
	    float velocityX, float velocityY) {
	return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	    float distanceY) {
	return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
	return false;
    }

    /**
     * At scale 1 it asks for 4x, which the clamp in scale cuts to mMaxScale (3). Otherwise
     * -mSaveScale makes the product negative, so the clamp sets mMinScale and the factor back to
     * 1; from 3 the factor applied is 1/3.
     */
    public boolean onDoubleTap(MotionEvent e) {
	if (mSaveScale == 1) {
	    scale(4f, e.getX(), e.getY());
	} else {
	    scale(-mSaveScale, e.getX(), e.getY());
	}
	return false;
    }

    public boolean onDoubleTapEvent(MotionEvent event) {
	return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
	return false;
    }

    /**
     * Draws in layers: background, first frame, the current animation frame, the pointer, then the
     * time label without the matrix. A RuntimeException only prints a stack trace, so that draw is
     * cut short.
     */
    @Override
    protected void onDraw(Canvas canvas) {

	super.onDraw(canvas);

	try {
	    canvas.save();
	    // All map layers share mMatrix, so they pan and zoom together.
	    canvas.setMatrix(mMatrix);

	    /*
	     * Draw the static background image first on top of this one we can
	     * draw the rain radar images.
	     */
	    if (sBackground != null) {
		canvas.drawBitmap(sBackground, 0, RainRadarFragment.offsetY, sPaint);
	    }

	    if (mDisplayRainRadar) {

		if (mShowFirstRainRadarImage) {
		    mDate = formatDate(getContext(), mRadarImage.getRadarDate(),
			    "yyyy-MM-dd'T'HH:mm:ssZ", "HH:mm");
		    if (mDate != null) {
			canvas.drawText(mDate, 10, RainRadarFragment.offsetY + 50,
				sPaint);
		    }
		    canvas.drawBitmap(sFirstFrame, 0, RainRadarFragment.offsetY, null);
		}

		// An empty list stands in for a model without images, so the checks below need not test
		// for null.
		ArrayList<RadarImageModel> images = new ArrayList<RadarImageModel>();
		if (mRadarImageURLs != null) {
		    images = mRadarImageURLs.getRadarImages();
		}
		if (images != null && images.size() > 0) {
		    /*
		     * So we want to start playing. Set the right parameters
		     * 'mStartPlaying' and 'mIsPlaying', post this event to the
		     * time line and exit gracefully.
		     */
		    if (mStartPlaying) {
			mPlayFrame = 0;
			mStartPlaying = false;
			mIsPlaying = true;
			// This pass draws no frame; the posted redraw takes the playing branch with frame 0.
			postInvalidate();
		    /*
		     * Else if we have images and the animator is actually
		     * playing than grab the correct time date and image.
		     */
		    } else if (mIsPlaying && mFrames.size() > 0) {
			/*
			 * Check if we are beyond the end of the animation
			 * (range).
			 */
			if (mPlayFrame >= mFrames.size()) {
			    // With 10 frames, after frame 9 the index reaches 10 and playback loops back to
			    // frame 0.
			    mPlayFrame = 0;
			    mStartPlaying = false;
			    mIsPlaying = true;
			    postInvalidate();
			/*
			 * Update the animation just like as you would do a
			 * normal animation (using postInvalidate()).
			 */
			} else {
			    // Time since the last frame change, compared with DELAY below.
			    long time = System.currentTimeMillis() - mLastTick;
			    Bitmap bitmap = null;
			    try {
				bitmap = mFrames.get(mPlayFrame);
			    } catch (OutOfMemoryError e) {
				Log.d("WEERONLINE", "RainRadarView.onDraw(): "
					+ e.getMessage());	
				Toast.makeText(getContext(),
					getContext().getString(R.string.memory_error),
					Toast.LENGTH_LONG).show();
			    }
			    // A slot that hasn't loaded yet gives null; then nothing is drawn and no redraw is
			    // posted, so playback waits for the postInvalidate from addRadarImageURL.
			    if (bitmap != null && images.size() > mPlayFrame) {
				mDate = formatDate(getContext(),
					images.get(mPlayFrame).getRadarDate(),
					"yyyy-MM-dd'T'HH:mm:ssZ", "HH:mm");
				// Both branches draw the frame and post another redraw, so the view redraws
				// nonstop while playing and only the first one moves the frame on.
				if (time >= DELAY) {
				    mLastTick = System.currentTimeMillis();
				    if (bitmap != null) {
					canvas.drawBitmap(bitmap, 0, RainRadarFragment.offsetY, null);
				    }
				    /*
				     * If there is only one image than there is
				     * nothing to animate.
				     */
				    if (mFinishedLoading && mFrames.size() > 1) {
					mPlayFrame++;
				    }
				    postInvalidate();
				} else {
				    if (bitmap != null) {
					canvas.drawBitmap(bitmap, 0, RainRadarFragment.offsetY, null);
				    }
				    /*
				     * Otherwise just show the frame for the
				     * duration negotiated and than update.
				     */
				    postInvalidate();
				}
			    }
			}
		    }
		}

		// The pointer is centred on mCoords and drawn only when both corner values are positive;
		// that drawn corner is also written to sCurrentLocation.
		int x = mCoords[0] - sBullseye.getWidth() / 2;
		int y = mCoords[1] - sBullseye.getHeight() / 2;
		if (x > 0 && y > 0) {
		    canvas.drawBitmap(sBullseye, x, RainRadarFragment.offsetY + y, null);
		    AbstractActivity.sCurrentLocation.setXPos(x);	
		    AbstractActivity.sCurrentLocation.setYPos(y);	
		}
	    }

	    if (mDate != null) {

		canvas.save();

		/* We want to draw some text! But only the text! */
		Matrix matrix = new Matrix();
		// The identity matrix keeps the label fixed in place and unscaled while the map is zoomed
		// or panned.
		canvas.setMatrix(matrix);

		/* Draw the text. */
		canvas.drawText(mDate, 10, RainRadarFragment.offsetY + 50, sPaint);
		canvas.restore();

		/* 'mShowSpinner' = true is true until we have all image bitmaps. */
		if (mShowSpinner) {
		    // Built once: square, as tall as the time text, 20 pixels right of it. The cast needs
		    // a RelativeLayout parent; any other parent throws ClassCastException, which the
		    // RuntimeException handler catches.
		    if (mSpinner == null) {
			Rect b = new Rect();
			sPaint.getTextBounds(mDate, 0, mDate.length(), b);

			mSpinner = new ProgressBar(getContext());

			RelativeLayout layout = (RelativeLayout) getParent();
			RelativeLayout.LayoutParams layoutParams =
			    new RelativeLayout.LayoutParams(b.height(), b.height());
			layoutParams.setMargins(b.right - b.left + 20, b.top + 45, 0, 0);
			mSpinner.setLayoutParams(layoutParams);
			mSpinner.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.spinner_background));
			layout.addView(mSpinner);
		    }
		    mSpinner.setVisibility(VISIBLE);
		}
	    }

	    canvas.restore();

	} catch (RuntimeException e) {
	    e.printStackTrace();
	}
    }

    private PointF mLastPoint = new PointF();
    private PointF mStartPoint = new PointF();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int CLICK = 3;

    /*
     * Called to determine the size requirements for this view and all of its
     * children. Resets the matrix to the unscaled state.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	// These replace the square size setup gave, so the measure spec decides the pan bounds.
	mWidth = Math.round(MeasureSpec.getSize(widthMeasureSpec));
	mHeight = Math.round(MeasureSpec.getSize(heightMeasureSpec));

	int coords[] = new int[2];
	getLocationOnScreen(coords);
	/* Store the offset only once. */
	if (RainRadarFragment.offsetY == 0) {
	    RainRadarFragment.offsetY = coords[1];
	}
	// Everything is drawn offsetY below the top, so the view is that much taller than the map.
	setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + RainRadarFragment.offsetY);

	// setScale replaces the earlier translate, so the matrix ends as identity at scale 1 with
	// mRight and mBottom at 0; each measure pass resets zoom and pan.
	mMatrix.setTranslate(1, 1);
	setImageMatrix(mMatrix);
	setScaleType(ScaleType.MATRIX);

	mMatrix.setScale(1, 1);

	setImageMatrix(mMatrix);
	mSaveScale = 1;

	mMatrix.postTranslate(0, 0);
	mRight = Math.round(mWidth * (mSaveScale - 1));
	mBottom = Math.round(mHeight * (mSaveScale - 1));

	setImageMatrix(mMatrix);
    }

    /*
     * Called during layout when the size of the view has changed.  If you
     * were just added to the view hierarchy, you're called with the old
     * values of 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	sRatio = w / 512f;
    }

    /**
     * Shows the first radar frame until the animation frames are loaded.
     * 
     * @param image
     * @param bytes
     */
    void firstRainRadarImage(RadarImageModel image, byte[] bytes) {
	// The model is kept so onDraw can label this frame with its own time.
	mRadarImage = image;
	sFirstFrame = BitmapFactory.decodeByteArray(bytes,
		0, bytes.length);
	mShowFirstRainRadarImage = true;
	postInvalidate();
    }

    /**
     * For a null location no download starts: offline gives a toast, otherwise the local
     * "change_default_map" broadcast is sent.
     */
    void getRainRadarImages(Context context, LocationModel location) {
	if (location != null) {
	    RAIN_RADAR_IMAGES_FILENAME =
		"rain_radar_images_" + location.getCountryID();
	    ArrayList<Bitmap> bitmaps = null;
	    boolean status = false;
	    if (mDisplayRainRadar) {
		if (!AbstractActivity.isShortUpdateTime() && status) {
		    setRadarImageURLs(location, bitmaps);
		    mFinishedLoading = true;
		    mShowFirstRainRadarImage = false;
		    mShowSpinner = false;
		    if (mSpinner != null) {
			mSpinner.setVisibility(GONE);
		    }
		} else {
		    new LoadRainRadarImages(context, location).execute();
		}
	    }
	} else {
	    if (!INTERNET_CONNECTION) {
		Toast.makeText(context,
			context.getString(R.string.no_internet_connection),
			Toast.LENGTH_SHORT).show();
	    } else {
		Intent intent = new Intent("change_default_map");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	    }
	}
    }

    /**
     * True when array has at least one entry per radar image and none of those first entries is
     * null; with 3 images, [a, null, c] gives false. Needs mRadarImageURLs to be set.
     */
    boolean isFilled(ArrayList<Bitmap> array) {
	if (array.size() >= mRadarImageURLs.getRadarImages().size()) {
	    for (int i=0; i<mRadarImageURLs.getRadarImages().size(); i++) {
		if (array.get(i) == null) {
		    return false;
		}
	    }
	    return true;
	}
	return false;
    }

    /**
     * Recycles every loaded frame and empties the list; recycled bitmaps can no longer be drawn,
     * so the list is cleared at the same time.
     */
    public void releaseRadarImages() {
	if (mFrames != null) {
	    for (int i=0; i<mFrames.size(); i++) {
		if (mFrames.get(i) != null) {
		    mFrames.get(i).recycle();
		    mFrames.set(i, null);
		}
	    }
	    mFrames.clear();
	    System.gc();
	}
    }

    synchronized void addRadarImageURL(final Bitmap bitmap, final String url) { // the loader threads call it at once
	mFinishedLoading = false;
	// The frame goes in on the UI thread, where onDraw reads and the screen releases mFrames.
	((Activity) getContext()).runOnUiThread(new Runnable () {

	    public void run() {
		// Finds the first image whose URL equals url and pads mFrames with nulls up to that index
		// so set() works; a bitmap already in the slot is recycled first. A URL with no match
		// changes no slot.
		for (int i=0; i<mRadarImageURLs.getRadarImages().size(); i++) {
		    RadarImageModel image = mRadarImageURLs.getRadarImages().get(i);
		    while (mFrames.size() < i + 1) {
			mFrames.add(null);
		    }
		    if (mFrames.size() > i && image.getURL().equals(url)) {
			if (mFrames.get(i) != null) {
			    mFrames.get(i).recycle();
			}
			mFrames.set(i, bitmap);
			break;
		    }
		}
		if (isFilled(mFrames)) {
		    mShowSpinner = false;
		    if (mSpinner != null) {
			mSpinner.setVisibility(GONE);
		    }
		    // mFinishedLoading becomes true once every slot is filled, whether or not a spinner
		    // was drawn. Until then onDraw shows the current frame without advancing.
		    mFinishedLoading = true;
		}
		// Any arriving frame replaces the first-frame preview.
		mShowFirstRainRadarImage = false;
		postInvalidate();
	    }
	});
    }

    /**
     * Non-null results become the frame list and loading counts as unfinished; null results lead
     * to the same toast or broadcast as a missing location.
     */
    void setRadarImageURLs(LocationModel location, ArrayList<Bitmap> results) {
	if (results != null) {
	    mFrames.clear();
	    for (int i=0; i<mFrames.size(); i++) {
		Bitmap bitmap = mFrames.get(i);
	    }
	    mFrames = results;
	    mShowFirstRainRadarImage = true;
	    mFinishedLoading = false;
	    postInvalidate();
	} else {
	    if (!INTERNET_CONNECTION) {
		Toast.makeText(getContext(),
			getContext().getString(R.string.no_internet_connection),
			Toast.LENGTH_SHORT).show();
	    } else {
		Intent intent = new Intent("change_default_map");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	    }
	}
    }

    /**
     * The map is treated as square (mHeight = width) until onMeasure sets real sizes. A pending
     * animation start is dropped before the URL task starts the load chain again.
     */
    void setup(Context context, int width, LocationModel location,
	    byte[] backgroundImage) {

	try {

	    stopAnimation();

	    mWidth = width;
	    mHeight = width;

	    mScaleGestureDetector = new ScaleGestureDetector(context,
		    new ScaleListener());

	    mDoubleTapDetector = new GestureDetector(getContext(), this);

	    if (backgroundImage != null) {
		sBackground = BitmapFactory.decodeByteArray(backgroundImage,
			0, backgroundImage.length);
	    }
	    sBullseye = BitmapFactory.decodeResource(getResources(),
		    R.drawable.radar_pointer);

	    setOnTouchListener(this);

	    new LoadRainRadarURLs(context, location).execute();

	} catch (OutOfMemoryError e) {
	    Log.d("WEERONLINE", "RainRadarView.setup(): " + e.getMessage());	
	    Toast.makeText(context, context.getString(R.string.memory_error),
		    Toast.LENGTH_LONG).show();
	} catch (RejectedExecutionException e) {
	    Log.d("WEERONLINE", "RainRadarView.setup(): " + e.getMessage());	
	    Toast.makeText(context, context.getString(R.string.general_error),
		    Toast.LENGTH_LONG).show();
	}
    }

    /*
     * Start the animation from the first frame on the next draw.
     */
    void startAnimation() {
	mStartPlaying = true;
	postInvalidate();
    }
    
    /*
     * Cancel a pending start of the animation.
     */
    void stopAnimation() {
	mStartPlaying = false;
	postInvalidate();
    }

    /**
     * Used as a Runnable in the pool, not started as its own thread; run reports its result, even
     * null, through addRadarImageURL unless the URL is empty.
     */
    class LoadRainRadarImage extends Thread {

	private Context mContext;
	private boolean mAlreadyOOM = false;
	private RadarImageModel mImage;

	public LoadRainRadarImage(Context context, RadarImageModel image) {
	    mImage = image;
	    mContext = context;
	    if (retryList == null) {
		retryList = new HashMap<String, Integer>();
	    }
	}

	@Override
	public void run() {
	    Bitmap bitmap = null;

	    try {
		String url = mImage.getURL();
		if (Utils.isNullOrEmpty(url)) {
		    return;
		}
		// The do-while runs up to three tries: counter goes 3 to 2 and 2 to 1 with a retry each
		// time, and stops at 0.
		int counter = 3;
		do {
		    bitmap = getScaledRadarBitmap(getContext(), url);
		} while (bitmap == null && --counter > 0);
	    } catch (OutOfMemoryError e) {
		System.gc();
		Log.e("WEERONLINE", "RainRadarView.LoadRainRadarImage(): "
			+ e.getMessage());	
		// This field shadows the static flag, so each thread retries its whole run once after 100
		// ms.
		if (!mAlreadyOOM) {
		    mAlreadyOOM = true;
		    try {
			sleep(100);
		    } catch (InterruptedException e1) {
			e1.printStackTrace();
		    }
		    run();
		}
	    }

	    // A null bitmap still goes to addRadarImageURL, so its slot stays null and isFilled keeps
	    // returning false.
	    if (bitmap == null) {
		Log.d("WEERONLINE", "RainRadarView.LoadRainRadarImage(): "
			+ "adding NULL bitmap ");	
	    }

	    addRadarImageURL(bitmap, mImage.getURL());
	}
    }

    /**
     * Haal alle afbeeldingen van de regenradar op.
     */
    class LoadRainRadarImages extends AsyncTask<Void, Void, ArrayList<byte[]>> {

	private LocationModel mLocation;
	private byte[] mBytes;
	
	/**
	 * Runs on the calling thread, so old frames are dropped before any new download can add one.
	 */
	LoadRainRadarImages(Context context, LocationModel location) {
	    mLocation = location;
	    mFrames.clear();
	    if (retryList != null) {
		retryList.clear();
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	protected ArrayList<byte[]> doInBackground(Void... params) {
	    if (AppStatus.getInstance(
		    getContext().getApplicationContext()).isConnected()) {

		// Pool and queue are bounded: on 4 cores the pool runs 8 threads with 50 queued, so more
		// than 58 pending images would be rejected with RejectedExecutionException.
		int poolSize = Runtime.getRuntime().availableProcessors() * 2;
		ExecutorService es = new ThreadPoolExecutor(poolSize, poolSize,
			12000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(50));

		INTERNET_CONNECTION = true;
		long old = System.nanoTime();
		if (mLocation.getRadarImages() != null) {
		    ArrayList<byte[]> images = new ArrayList<byte[]>();
		    if (mLocation.getRadarImages().size() > 0) {
			for (RadarImageModel image : mLocation.getRadarImages()) {
			    es.execute(fetchImage(image));
			}

			// shutdown lets queued downloads finish; awaitTermination blocks this background
			// thread up to 20 seconds, and downloads still running then carry on.
			es.shutdown();
			try {
			    es.awaitTermination(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
			long newtimer = System.nanoTime();
			long result = newtimer - old;
			Log.e("timing", "radar image download timing = " + result / 1000000L);
			return images;
		    }
		}
	    } else {
		INTERNET_CONNECTION = false;
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(ArrayList<byte[]> results) {
	    super.onPostExecute(results);

	    /*
	     * While loading the spinner is visible! So at the end certainly make
	     * the spinner invisible!
	     */
	    mShowSpinner = false;
	    if (mSpinner != null) {
		mSpinner.setVisibility(GONE);
		mFinishedLoading = true;
	    }

	    if (results == null) {
		setRadarImageURLs(mLocation, null);
	    }
	}
    }

    /**
     * Haal eerst de url's op naar de afbeeldingen voor de regen radar.
     */
    class LoadRainRadarURLs extends AsyncTask<Void, Void, LocationModel> {

	private LocationModel mLocation;
	private int mResult[];
	private Bitmap mFirstBitmap;

	LoadRainRadarURLs(Context context, LocationModel location) {
	    mLocation = location;
	}

	@Override
	protected LocationModel doInBackground(Void... params) {
	    LocationModel ret = null;
	    // mResult holds the pointer's x and y, which are also sent with the image-list request.
	    if (AppStatus.getInstance(getContext()).isConnected()) {
		INTERNET_CONNECTION = true;
		mResult = APIHelper.getCityPointer(
			getContext().getApplicationContext(),
			AbstractActivity.sFormat, mLocation.getCityID());
		ret = APIHelper.getRainRadarImages(getContext().getApplicationContext(),
			AbstractActivity.sFormat, mLocation.getCountryID(),
			AbstractActivity.sImageSize, AbstractActivity.sImageFormat,
			mResult[0], mResult[1]);
		if (ret != null) { // the first frame is downloaded here too, off the UI thread
		    mFirstBitmap = getScaledRadarBitmap(getContext(), ret.getRadarImages().get(0).getURL());
		}
	    } else {
		INTERNET_CONNECTION = false;
	    }
	    return ret;
	}

	@Override
	protected void onPostExecute(LocationModel location) {
	    super.onPostExecute(location);

	    if (location != null) {
		location.setCityID(mLocation.getCityID());
		location.setCityName(mLocation.getCityName());
		location.setCountryID(mLocation.getCountryID());
		location.setCountryName(mLocation.getCountryName());

		// The first image is taken as the preview frame and the source of its time.
		RadarImageModel image = location.getRadarImages().get(0);

		Bitmap bitmap = mFirstBitmap;
		if (bitmap != null) {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos); 
		    byte[] bytes = bos.toByteArray();

		    firstRainRadarImage(image, bytes);
		    int x = 0;
		    int y = 0;
		    if (image.getX() != null) {
			// With image x "256" and sRatio 1.5 the pointer x is 384; these coordinates are
			// replaced a few lines below by the scaled pointer result.
			x = Math.round(Integer.parseInt(image.getX()) * sRatio);
		    }
		    if (image.getY() != null) {
			y = Math.round(Integer.parseInt(image.getY()) * sRatio);
		    }
		    mCoords = new int[] { x, y };
		}

		mRadarImageURLs = location;

		getRainRadarImages(getContext(), location);
		// mCoords now shares mResult's array and is scaled in place; {200, 100} at sRatio 0.75
		// becomes {150, 75}.
		mCoords = mResult;
		int x = (int) ((Math.round(mCoords[0]) * sRatio));
		int y = (int) ((Math.round(mCoords[1]) * sRatio));
		mCoords[0] = x;
		mCoords[1] = y;

		AbstractActivity.sCurrentLocation.setXPos(mCoords[0]);
		AbstractActivity.sCurrentLocation.setYPos(mCoords[1]);

		invalidate();

	    } else if (mResult != null && mResult.length == 2) {

		mCoords = mResult;
		int x = (int) ((Math.round(mCoords[0]) * sRatio));
		int y = (int) ((Math.round(mCoords[1]) * sRatio));
		mCoords[0] = x;
		mCoords[1] = y;

		AbstractActivity.sCurrentLocation.setXPos(mCoords[0]);
		AbstractActivity.sCurrentLocation.setYPos(mCoords[1]);

		invalidate();

		Intent intent = new Intent("change_default_map");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

	    } else {

		// Neither an image list nor a pointer came back.
		if (!INTERNET_CONNECTION) {
		    Toast.makeText(getContext(),
			    getContext().getString(R.string.no_internet_connection),
			    Toast.LENGTH_SHORT).show();
		} else {
		    Intent intent = new Intent("change_default_map");
		    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
	    }
	}
    }

    /**
     * Turns pinch gestures into calls to scale.
     */
    class ScaleListener extends
    ScaleGestureDetector.SimpleOnScaleGestureListener {

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
	    // ZOOM stops ACTION_MOVE from panning during the pinch.
	    mode = ZOOM;
	    return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
	    // The factor is the change since the previous scale event, so scale multiplies it into
	    // mSaveScale.
	    float scaleFactor = detector.getScaleFactor();
	    scale(scaleFactor, detector.getFocusX(), detector.getFocusY());
	    return true;
	}

    }
}
