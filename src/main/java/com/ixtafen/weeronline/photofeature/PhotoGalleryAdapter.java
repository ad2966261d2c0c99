/*
 * Fills a grid with square photo thumbnails, one per PhotoModel. Each cell is inflated once with
 * its image sized rowSize by rowSize and is then reused through a tag holder. On every bind, any
 * earlier Picasso load for the reused image is cancelled before the item's URL is loaded, with a
 * default placeholder shown meanwhile.
 */
package com.ixtafen.weeronline.photofeature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.ixtafen.weeronline.R;

import java.util.ArrayList;

/**
 * Array adapter showing photo thumbnails as square images.
 */

public class PhotoGalleryAdapter extends ArrayAdapter<PhotoModel>{
    
    
    /**
     * This adapter's own, so it keeps only its own screen's context.
     */
    private LayoutInflater mInflater = null;
    /**
     * Side length in pixels applied to both the width and the height of each thumbnail.
     */
    private int mRowSize;
    /**
     * Holder of the most recently bound view; getView rewrites it on every call.
     */
    private ViewHolder mHolder;
    private Context mContext;
    
    public PhotoGalleryAdapter(Context context, int resource, int textViewResourceId, ArrayList<PhotoModel> photoGallery, int rowSize) {
        super(context, resource, textViewResourceId, photoGallery);
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRowSize = rowSize;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids change whenever the list changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View view = convertView;
        
        if(view == null) {    
            view = mInflater.inflate(R.layout.photo_gallery_item, null);
            mHolder = new ViewHolder();
            mHolder.mImageView = (ImageView)view.findViewById(R.id.photo_gallery_thumb);
            // Set on the fresh view before its first layout, so the thumbnail is square from the
            // start.
            mHolder.mImageView.getLayoutParams().width = mRowSize;
            mHolder.mImageView.getLayoutParams().height = mRowSize;
            view.setTag(mHolder);
        }
        else {
            mHolder = (ViewHolder) view.getTag();
        }

        PhotoModel photoItem = getItem(position);
        
        // Clearing the image and cancelling the pending request stops a slow load for the previous
        // item from landing in this recycled view.
        mHolder.mImageView.setImageDrawable(null);
        Picasso.with(mContext).cancelRequest(mHolder.mImageView);
        Picasso.with(mContext)
        	.load(photoItem.getmImageUrl())
        	.placeholder(R.drawable.weerfoto_default_thumb)
        	.into(mHolder.mImageView);
        
        return view;
    }
    
     static private class ViewHolder {
        ImageView mImageView;
    }
    
   
    
}
