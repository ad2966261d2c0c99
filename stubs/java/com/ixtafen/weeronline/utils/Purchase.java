/** Stand-in for the in-app billing client's Purchase: product id, state (0 is purchased) and time. */
package com.ixtafen.weeronline.utils;

public class Purchase {

	private final String mSku;
	private final int mPurchaseState;
	private final long mPurchaseTime;

	Purchase(String sku, int purchaseState, long purchaseTime) {
		mSku = sku;
		mPurchaseState = purchaseState;
		mPurchaseTime = purchaseTime;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}
}
