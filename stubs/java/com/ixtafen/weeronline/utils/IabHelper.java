/** Stand-in for the in-app billing client's IabHelper: setup and inventory query succeed, a purchase flow ends unbought. */
package com.ixtafen.weeronline.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	private int mRequestCode = -1;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
	}

	/** There is no store to pay at, so the flow fails without a purchase. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		listener.onIabPurchaseFinished(new IabResult(1, "No store: " + sku + " was not bought."), null);
	}

	/** True when the result answers this helper's purchase flow (its request code); that flow has already ended. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == mRequestCode;
	}

	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
}
