/*
 * Callback receiving the view of a clicked tab.
 */
package com.ixtafen.androidlib.view.utils;

import android.view.View;

public interface SegmentedControlListener {

    void tabClicked(View view);
}
