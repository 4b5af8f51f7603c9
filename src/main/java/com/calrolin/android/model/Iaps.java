/*
 * Holds one in-app purchase product for a named channel, built from JSON with every value kept as
 * a string.
 */
package com.calrolin.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Iaps {
	private String channelname	= null;
	private String iapcode		= null;
	private String productid	= null;
	private String gross		= null;
	private String currency		= null;
	private String amount		= null;
	private String item			= null;
	public String getChannelname() {
		return channelname;
	}
	public String getIapcode() {
		return iapcode;
	}
	public String getProductid() {
		return productid;
	}
	public String getGross() {
		return gross;
	}
	public String getCurrency() {
		return currency;
	}
	public String getAmount() {
		return amount;
	}
	public String getItem() {
		return item;
	}
	/**
	 * The setters are private, so getByJson is the only way to fill an instance.
	 */
	private void setChannelname(String channelname) {
		this.channelname = channelname;
	}
	private void setIapcode(String iapcode) {
		this.iapcode = iapcode;
	}
	private void setProductid(String productid) {
		this.productid = productid;
	}
	private void setGross(String gross) {
		this.gross = gross;
	}
	private void setCurrency(String currency) {
		this.currency = currency;
	}
	private void setAmount(String amount) {
		this.amount = amount;
	}
	private void setItem(String item) {
		this.item = item;
	}
	/**
	 * The channel name comes from the caller and the other values from six required keys. A
	 * missing key returns null rather than a partial object, because the catch block discards the
	 * half-built instance.
	 */
	public static Iaps getByJson(String name,JSONObject json){
		Iaps iap	= null;
		try {
			iap	= new Iaps();
			iap.setChannelname(name);
			iap.setIapcode(json.getString("iapcode"));
			iap.setProductid(json.getString("productid"));
			iap.setGross(json.getString("gross"));
			iap.setCurrency(json.getString("currency"));
			iap.setAmount(json.getString("amount"));
			iap.setItem(json.getString("item"));
		} catch (JSONException e) {
			iap	= null;
			e.printStackTrace();
		}
		return iap;
	}
	
	
	
}
