/*
 * Pairs a bitmap with the plot location it belongs to. Both references are set in the constructor,
 * and the class has no setters.
 */
package com.ixtafen.weeronline.forecast;

import android.graphics.Bitmap;

class MyBitmap {
    private Bitmap mBitmap;
    private PlotLocationModel mPlot;

    MyBitmap(Bitmap bitmap, PlotLocationModel plot) {
        this.mBitmap = bitmap;
        this.mPlot = plot;
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    PlotLocationModel getPlot() {
        return mPlot;
    }
}
