/*
 * Builds a row of size buttons at construction, each tagged with its index as a string, with the
 * first one showing the on image and the rest the off image. A click parses the tag back into an
 * index, repaints every button so only the clicked one is on, then calls handleClick with that
 * index, an empty hook a subclass can override.
 */
package com.ixtafen.androidlib.view.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import xs2.andlib.R;

public class SegmentedControl extends LinearLayout implements View.OnClickListener {

    private Button[] buttonArray;
    private int size;
    private Context ctx;
    private BitmapDrawable bitmapOn, bitmapOff;
    private SegmentedControlListener listener;

    public SegmentedControl(Context context, int size, BitmapDrawable onImage, BitmapDrawable offImage) {
        this(context, null, size, onImage, offImage);
    }

    public SegmentedControl(Context context, AttributeSet attrs, int size, BitmapDrawable onImage, BitmapDrawable offImage) {
        super(context, attrs);
        ctx = context;
        // Zero or negative sizes and null images are rejected before anything is built, so
        // buttonArray has at least one entry.
        if (size < 1) {
            throw new IllegalArgumentException("SegmentedControl should have at least one control.");
        }
        if (onImage == null || offImage == null) {
            throw new IllegalArgumentException("Segmented images cannot be null.");
        }
        this.size = size;
        bitmapOff = offImage;
        bitmapOn = onImage;
        initializeTabs();
    }

    private void initializeTabs() {
        inflate(ctx, R.layout.segmented_control_layout, this);
        buttonArray = new Button[size];
        for (int i = 0; i < size; i++) {
            Button btn = new Button(ctx);
            // A string tag because onClick parses it back with parseInt; the third button carries
            // "2".
            btn.setTag("" + i);
            btn.setOnClickListener(this);
            buttonArray[i] = btn;
            addView(btn);
            if (i == 0) {
                buttonArray[i].setBackgroundDrawable(bitmapOn);
            } else {
                buttonArray[i].setBackgroundDrawable(bitmapOff);
            }
        }
    }

    //expose this updates to anyone wanting to attach a button press listener
    public void handleClick(int i) {}

    @Override
    public void onClick(View v) {
        try {
            // A tag that is not a numeric string throws here, before the loop, so the catch leaves
            // every button unchanged.
            int position = Integer.parseInt((String) v.getTag());
            for (int i = 0; i < size; i++) {
                if (position == i) {
                    buttonArray[i].setBackgroundDrawable(bitmapOn);
                } else {
                    buttonArray[i].setBackgroundDrawable(bitmapOff);
                }
            }
            handleClick(position);
        } catch (Exception e) {
        }
    }
}
