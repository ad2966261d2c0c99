/*
 * Callback through which RecreationFragment hands the tapped recreation type to its host activity.
 */
package com.ixtafen.weeronline.recreation;

public interface RecreationListener {
	public void onRecreationSelected(RecreationTypeModel selectedRecreation);
}
