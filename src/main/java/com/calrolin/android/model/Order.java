/*
 * Holds one order's money, product and custom data as strings, built either by the game through
 * the constructor and setters or parsed by getByJsonStr from a server reply. forbidPay checks the
 * three money fields and requires gross to parse as a positive decimal before anything is paid.
 * transid, orderid and channel are set only by the parser, so an order the game builds keeps them
 * null.
 */
package com.calrolin.android.model;

import com.calrolin.android.utils.Cutil;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order: what the game asks to pay for, and, once the server has it, its transid and orderid.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	private String amount = null;
	private String gross = null;
	private String currency = null;
	private String productId = null;
	private String description = null;
	private String customData = null;
	private String channel = null;
	private String paymentMethod = null;
	private String transid = null;
	private String orderid = null;

	public Order() {
	}

	public Order(String amount, String gross, String currency, String productId, String description, String customData) {
		this.amount = amount;
		this.gross = gross;
		this.currency = currency;
		this.productId = productId;
		this.description = description;
		this.customData = customData;
	}

	/**
	 * An order without an amount, a currency or a positive gross can't be paid.
	 */
	public boolean forbidPay() {
		// When checkNull flags any of the three fields, the order is refused before gross is
		// parsed.
		if (Cutil.checkNull(amount, gross, currency)) {
			return true;
		}
		try {
			// signum is -1, 0 or 1, so "0.00" and "-5" are refused while "0.01" passes. A gross
			// such as "abc" throws and is refused below.
			return new BigDecimal(gross).signum() <= 0;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * Parses the check-order reply; null when it holds no order.
	 */
	public static Order getByJsonStr(String json) {
		try {
			JSONObject j = new JSONObject(json);
			// amount, gross, currency, custom_data, trans_id, order_id and channel are required;
			// any one missing throws JSONException and the whole reply yields null. product_id and
			// description fall back to null.
			Order o = new Order(j.getString("amount"), j.getString("gross"), j.getString("currency"),
					j.optString("product_id", null), j.optString("description", null), j.getString("custom_data"));
			o.transid = j.getString("trans_id");
			o.orderid = j.getString("order_id");
			o.channel = j.getString("channel");
			return o;
		} catch (JSONException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getGross() {
		return gross;
	}

	public void setGross(String gross) {
		this.gross = gross;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCustomData() {
		return customData;
	}

	public void setCustomData(String customData) {
		this.customData = customData;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getTransid() {
		return transid;
	}

	public String getOrderid() {
		return orderid;
	}
}
