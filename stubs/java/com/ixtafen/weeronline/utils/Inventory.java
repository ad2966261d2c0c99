/** Stand-in for the in-app billing client's Inventory: the purchases owned, none in the app (unpaid). */
package com.ixtafen.weeronline.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	/** Owned purchases by product id. The app never adds any; only a test in this package can. */
	static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return sPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return sPurchases.get(sku);
	}
}
