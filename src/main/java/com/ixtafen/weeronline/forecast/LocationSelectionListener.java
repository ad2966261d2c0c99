/*
 * Callback for a tapped location link; ForecastActivity opens favorites in response.
 */
package com.ixtafen.weeronline.forecast;

public interface LocationSelectionListener {

	public void onLocationLinkClicked();
}
