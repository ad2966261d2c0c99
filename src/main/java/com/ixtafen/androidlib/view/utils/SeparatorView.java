/*
 * A full-width horizontal bar three density-independent pixels tall, white unless another
 * background color is passed.
 */
package com.ixtafen.androidlib.view.utils;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.ixtafen.androidlib.utils.ApplicationInitializer;

public class SeparatorView extends LinearLayout {
	
	public SeparatorView(Context context) {
		this(context,Color.WHITE);
	}
	
	public SeparatorView(Context context, int bgColor) {
		super(context);
		setBackgroundColor(bgColor);
		// At density 2.0 this gives 6 pixels; the int cast truncates fractional results.
		int height = (int) (3 * ApplicationInitializer.metrics.density);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,height));
	}


}
