/*
 * Dialog using CustomDialogTheme that stretches to full width and reports volume key presses to an
 * optional listener. Both key callbacks notify the listener only for volume up or down and then
 * return false, so the key still counts as unhandled; other keys, or no listener, go to Dialog's
 * own handling.
 */
package com.ixtafen.androidlib.view.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import xs2.andlib.R;

public class SoundDialog extends Dialog{
	private VolumeChangeListener listener;

	 public SoundDialog(Context context) {
		 super(context,R.style.CustomDialogTheme);
	 }

	 @Override
     public void setContentView(View view) {
   		super.setContentView(view);
   		// Width fills the window while height wraps the content.
   		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	} 

	public void setVolumeChangeListener(VolumeChangeListener listener){
		this.listener = listener;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		if(listener != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			listener.volumeChanged();
			return false;
		} else {
			return super.onKeyMultiple(keyCode, repeatCount, event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(listener != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			listener.volumeChanged();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
