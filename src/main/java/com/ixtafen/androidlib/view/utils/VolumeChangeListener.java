/*
 * Callback fired by SoundDialog when a volume key arrives.
 */
package com.ixtafen.androidlib.view.utils;

public interface VolumeChangeListener {
	void volumeChanged();
}
