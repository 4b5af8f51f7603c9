/*
 * Holds an order's fields and converts them to and from one flat JSON object with snake_case keys
 * such as trans_id, user_id and created_time. toJsonStr writes gross as a plain decimal string and
 * status as its enum name, and getByJsonStr reads both back the same way, so the two methods share
 * one format. Numeric keys that are missing read back as 0 and string keys as null.
 */
package com.calrolin.payment.v3.model;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the server or a sub-SDK reports it.
 */
public class Order {

	public enum Status {
		ORDER_CREATED, ORDER_PAID
	}

	private String transId;
	private String orderId;
	private BigDecimal gross;
	private int amount;
	private String appId;
	private String uid;
	private Status status;
	private String channel;
	private String currency;
	private long timestamp;
	private long lastUpdate;
	private String customData;
	private String description;
	private String productId;

	/**
	 * Passing null to JSONObject.put removes the key, so null fields are left out of the text, and
	 * getByJsonStr then reads them back as null.
	 */
	public String toJsonStr() {
		try {
			return new JSONObject().put("trans_id", transId).put("order_id", orderId)
					.put("gross", gross == null ? null : gross.toPlainString()).put("amount", amount).put("app_id", appId)
					.put("user_id", uid).put("status", status == null ? null : status.name()).put("channel", channel)
					.put("currency", currency).put("created_time", timestamp).put("updated_time", lastUpdate)
					.put("custom_data", customData).put("description", description).put("product_id", productId).toString();
		} catch (JSONException e) {
			// Returns the text of an empty object instead of throwing, so a caller always gets
			// JSON text.
			return "{}";
		}
	}

	/**
	 * Reads what toJsonStr wrote; null when the text is not such an object.
	 */
	public static Order getByJsonStr(String json) {
		try {
			JSONObject j = new JSONObject(json);
			Order o = new Order();
			o.transId = j.optString("trans_id", null);
			o.orderId = j.optString("order_id", null);
			// toPlainString writes gross without an exponent, so a gross of 1E+3 is stored as
			// "1000" and reads back as BigDecimal 1000.
			o.gross = j.has("gross") ? new BigDecimal(j.getString("gross")) : null;
			// optInt and optLong give 0 when the key is missing, so a missing amount or time reads
			// back as 0.
			o.amount = j.optInt("amount");
			o.appId = j.optString("app_id", null);
			o.uid = j.optString("user_id", null);
			// Expects the exact text written by status.name(), so "ORDER_PAID" gives ORDER_PAID.
			o.status = j.has("status") ? Status.valueOf(j.getString("status")) : null;
			o.channel = j.optString("channel", null);
			o.currency = j.optString("currency", null);
			o.timestamp = j.optLong("created_time");
			o.lastUpdate = j.optLong("updated_time");
			o.customData = j.optString("custom_data", null);
			o.description = j.optString("description", null);
			o.productId = j.optString("product_id", null);
			return o;
		} catch (JSONException e) {
			return null;
		} catch (NullPointerException e) {
			// A null json fails with this exception, so it also gives null.
			return null;
		}
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public BigDecimal getGross() {
		return gross;
	}

	public void setGross(BigDecimal gross) {
		this.gross = gross;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getCustomData() {
		return customData;
	}

	public void setCustomData(String customData) {
		this.customData = customData;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}
}
