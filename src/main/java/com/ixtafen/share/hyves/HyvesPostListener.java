/*
 * HyvesManager reports each post or tip outcome here, on the UI thread.
 */
package com.ixtafen.share.hyves;

public interface HyvesPostListener {
	void onPostSuccessfully();
	void onPostError(HyvesException e);
}
