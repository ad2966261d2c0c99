package com.ixtafen.weeronline.utils;

/** Test helper: makes the billing stand-in report the product as bought (state 0), or as unpaid again. */
public final class PaidBilling {

	public static void pay(String sku, long purchaseTime) {
		Inventory.sPurchases.put(sku, new Purchase(sku, 0, purchaseTime));
	}

	public static void clear() {
		Inventory.sPurchases.clear();
	}
}
