/*
 * Interprets an integer photo status and the time of the last update. Each feature check tests the
 * status against a fixed set of excluded values; galleryIsExpired tests bit 0x2 instead. For
 * example, status 7 enables thumbnails, gallery and full screen but not uploads, while 15 enables
 * all of them.
 */
package com.ixtafen.weeronline;

import android.util.Log;

public class StatusWrapper {
	private int mStatus;
	/**
	 * A boxed Long, so it may be null if the caller passes null.
	 */
	private Long mTimeOfLastUpdate;
	
	private static final int STATUS_1 =1;
	private static final int STATUS_3 =3;
	private static final int STATUS_7 =7;
	private static final int STATUS_8 =8;
	private static final int STATUS_9 =9;
	private static final int STATUS_11 =11;
	private static final int STATUS_15 =15;
	private static final int STATUS_0 =0;
	
	public StatusWrapper(Long time, int photoStatus){
	      mTimeOfLastUpdate = time;
	      mStatus = photoStatus;
	      Log.d("XS2", "Photo Status: "+mStatus);
	}
	
	/**
	 * Example: 3 (binary 11) gives true, and 1 or 8 give false.
	 */
	public boolean galleryIsExpired(){
		return (mStatus & 0x2)> 0;
	}
	
	public Long getTimeOfLastUpdate(){
		    return mTimeOfLastUpdate;
	}
	
	public boolean isAllEnabled(){
		    return mStatus == STATUS_15;
	}

	public boolean isThumbnailsEnabled(){
		    // Only 0 and 8 disable thumbnails; any other value, even an unlisted one, enables
		    // them.
		    return (mStatus != STATUS_0 && mStatus != STATUS_8);
	}
	 
	public boolean isGalleryEnabled(){
		   return (mStatus != STATUS_0 && mStatus != STATUS_1 && mStatus != STATUS_8 && mStatus !=STATUS_9);
	}
	    
	public boolean isFullScreenEnabled(){
		   return (mStatus != STATUS_0 && mStatus != STATUS_1 && mStatus != STATUS_3 && mStatus != STATUS_8 &&
		           mStatus != STATUS_9  && mStatus !=STATUS_11);
	}
	    
	public boolean isUploadsEnabled(){
		    // Unlike the other checks, 8 and 9 still allow uploads here.
		    return (mStatus != STATUS_0 && mStatus != STATUS_1 && mStatus != STATUS_3 && mStatus != STATUS_7);
	}
}
