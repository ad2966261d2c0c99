/** Stand-in for the DoubleClick ad request: keeps the extras and location it is built with. */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class PublisherAdRequest {

	private final AdMobExtras mExtras;
	private final Location mLocation;

	private PublisherAdRequest(Builder builder) {
		mExtras = builder.mExtras;
		mLocation = builder.mLocation;
	}

	@Override
	public String toString() {
		return "extras " + mExtras + ", location " + mLocation;
	}

	public static final class Builder {

		private AdMobExtras mExtras;
		private Location mLocation;

		public Builder addNetworkExtras(AdMobExtras extras) {
			// Keeps only the last extras given; the real builder keeps one per network.
			mExtras = extras;
			return this;
		}

		public Builder setLocation(Location location) {
			mLocation = location;
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest(this);
		}
	}
}
