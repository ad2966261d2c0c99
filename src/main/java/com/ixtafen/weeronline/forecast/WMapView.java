/*
 * ImageView that draws a decoded map image, a pointer at the current location, and per symbol
 * bitmap the symbol centred on its plot position with the rounded temperature below it. Plot
 * positions are stored for a 512-pixel-wide map and scaled by sRatio, which onSizeChanged derives
 * from the view width. setup decodes the background, updateView swaps in the symbols and day index
 * and redraws, and detaching recycles the background.
 */
package com.ixtafen.weeronline.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.SmallDayModel;

import java.util.ArrayList;

/**
 * View to show the weather, wind and weather score map
 */
class WMapView extends ImageView 
{		    
	/**
	 * Symbols to draw, each paired with its plot location; starts empty, so onDraw can run before
	 * any update.
	 */
	private ArrayList<MyBitmap> mBitmaps;

	private Bitmap mBackground;
	private Bitmap mBullseye;
	
	/**
	 * One Paint shared by all instances, created by the first init call.
	 */
	private static Paint sPaint;
	
	/**
	 * Static, so it holds the ratio of the instance whose size changed last.
	 */
	private static float sRatio;
	private int mPosition;
	
    public WMapView(Context context) 
    {
        super(context);
        mBitmaps = new ArrayList<MyBitmap>();
        
        init(context);
    }

    public WMapView(Context context, AttributeSet attributes) 
    {
        super(context, attributes);
        mBitmaps = new ArrayList<MyBitmap>();
        
        init(context);
    }
        
    @Override
    protected void onDetachedFromWindow() 
    {   	    	
    	super.onDetachedFromWindow();
				
    	if (mBackground != null) { // none before setup, or after it ran out of memory
    		// Recycling frees the pixel memory; the field is then cleared so onDraw skips it.
    		mBackground.recycle();
    	}
    	mBackground = null;
    }
    
    void setup(Context context, String weatherMap, LocationModel currentLocation, byte[] bytes, int position)
    {    	
    	 try
         {        	
    		 mPosition = 0;
    		 
	         mBackground = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
         } 
         catch (OutOfMemoryError e)
         {         
        	Log.d("WEERONLINE", "WMapView.setup(): " + e.getMessage());
        	
        	Toast.makeText(getContext(), getContext().getString(R.string.memory_error), Toast.LENGTH_LONG).show();        	
         }
         
         // postInvalidate may be called from any thread.
         postInvalidate();
    }
    
    void updateView(ArrayList<MyBitmap> bitmaps, int position)
    {
		mBitmaps = bitmaps;		

		mPosition = position;
		
		invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		if(mBackground != null)
		{
			canvas.drawBitmap(mBackground, 0, 0, null);
		}
						
		int currentLocationX = AbstractActivity.sCurrentLocation.getXPos();
		int currentLocationY = AbstractActivity.sCurrentLocation.getYPos();
		
		// The pointer is drawn only when both coordinates are positive, with its top-left at the
		// unscaled position.
		if(currentLocationX > 0 && currentLocationY > 0)
		{
			canvas.drawBitmap(mBullseye, currentLocationX, currentLocationY, null);
		}
				
		for(MyBitmap myBitmap : mBitmaps)
    	{        
    		if(myBitmap != null && myBitmap.getBitmap() != null)
    		{
    			Bitmap bitmap = myBitmap.getBitmap();
    			
	        		// With posX "256" and sRatio 2.0, x is 512; a 40-pixel-wide symbol then starts
	        		// at 492, so it is centred on the point.
	        		int x = Math.round(Integer.parseInt(myBitmap.getPlot().getPosX()) * sRatio);
	        		int y = Math.round(Integer.parseInt(myBitmap.getPlot().getPosY()) * sRatio);

	        		x = x - (bitmap.getWidth() / 2);
		        	y = y - (bitmap.getHeight() / 2);
		        	
		        	int[] point = { x, y };
		        	canvas.drawBitmap(bitmap, point[0], point[1], null);
		        	
		        	PlotLocationModel plotLocation = myBitmap.getPlot();
		        	
		        	ArrayList<SmallDayModel> forecasts = plotLocation.getDays();
		        	
		        	// The fragment adds a symbol only when its location has a forecast at this
		        	// index, so the lookup stays in range for those symbols.
		        	SmallDayModel forecast = forecasts.get(mPosition);
		        	
		        	String temp = forecast.getTemperature();
		        	
		        	if(temp != null && !temp.equals(""))
		        	{
		        		String degreeCelsius = this.getResources().getString(R.string.degree_celcius);
		        		
		        		// The temperature is rounded to a whole number: "12.6" becomes "13"
		        		// followed by the degree string.
		        		String temperature = new StringBuilder(String.valueOf(Math.round(Float.parseFloat(temp)))).append(degreeCelsius).toString();
		        			        		       		
		        		// The text starts a quarter of the symbol width in from its left edge,
		        		// with its baseline at the symbol's bottom edge.
		        		float xTemp = point[0] + (bitmap.getWidth() / 4);
		        		
		        		float yPos = point[1] + bitmap.getHeight();
		        		
		        		canvas.drawText(temperature, xTemp, yPos, sPaint);
		        	}
	        	
    		}
    	}
	}
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Plot positions are for a 512-pixel-wide map: a width of 1024 gives a ratio of 2.0.
		sRatio = (float)w / 512;
	}

    private void init(Context context) 
    {    	
    	if(sPaint == null)
    	{
	    	sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    sPaint.setColor(Color.WHITE);
		    sPaint.setStyle(Paint.Style.FILL);
		    sPaint.setAntiAlias(true);
		    sPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.rain_forecast_size));
    	}
        
        // The pointer bitmap is decoded for each instance, unlike the shared Paint.
        mBullseye = BitmapFactory.decodeResource(getResources(), R.drawable.radar_pointer);      
    }
    
}
