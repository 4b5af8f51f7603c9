/*
 * Parses one Play Store purchase record from its JSON, keeping the raw JSON, the signature and the
 * item type alongside the fields read out of it; every field but isReTry is fixed at construction.
 */
package com.zalvavex.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play Store reports it: its JSON, its signature and the item type.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String token;
	private final String developerPayload;
	/** Set by the game when it hands a purchase back for another consume. */
	public boolean isReTry = false;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// Malformed JSON throws JSONException here, so no half-built Purchase escapes; absent keys
		// read as empty strings through optString.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		// The token comes from "token" when present, else from "purchaseToken", else it is empty.
		this.token = o.optString("token", o.optString("purchaseToken"));
		this.developerPayload = o.optString("developerPayload");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + originalJson;
	}
}
