/** Stand-in for AdMob's network extras: holds the targeting values of an ad request. */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

	private final Bundle mExtras;

	public AdMobExtras(Bundle extras) {
		mExtras = extras;
	}

	@Override
	public String toString() {
		return String.valueOf(mExtras);
	}
}
