/*
 * Holds what a store query returned: owned purchases and item details, each keyed by product id in
 * the order added, filled through the package-private adders and read back as list copies.
 */
package com.zalvavex.inapp.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases and the items' details.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
	private final Map<String, SkuDetails> skus = new LinkedHashMap<String, SkuDetails>();

	void addPurchase(Purchase p) {
		// A second purchase with the same product id replaces the first but keeps the first one's
		// place in the order.
		purchases.put(p.getSku(), p);
	}

	void addSkuDetails(SkuDetails d) {
		skus.put(d.getSku(), d);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}

	public List<SkuDetails> getAllSkus() {
		return new ArrayList<SkuDetails>(skus.values());
	}
}
