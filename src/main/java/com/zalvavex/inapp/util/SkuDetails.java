/*
 * Wraps one item's JSON from the store and reads only its product id, which Inventory uses as its
 * key.
 */
package com.zalvavex.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details from the Play Store; toString gives its JSON.
 */
public class SkuDetails {
	private final String json;
	private final String sku;

	public SkuDetails(String json) throws JSONException {
		this.json = json;
		// An absent productId gives an empty id, and malformed JSON throws.
		this.sku = new JSONObject(json).optString("productId");
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return json;
	}
}
