/*
 * One purchasable price point: gross, amount and token come from JSON, while currency and
 * description are supplied by the owning package.
 */
package com.calrolin.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PackagesData {
	private String gross			=	null;
	private String amount			=	null;
	private String token			=	null;
	private String currency			=	null;
	private String des				=	null;
	
	public String getGross() {
		return gross;
	}
	/**
	 * The setters are protected so that classes in this package, such as Packages when it derives
	 * entries from a payment method's grosses, can fill instances.
	 */
	protected void setGross(String gross) {
		this.gross = gross;
	}
	public String getAmount() {
		return amount;
	}
	protected void setAmount(String amount) {
		this.amount = amount;
	}
	public String getToken() {
		return token;
	}
	protected void setToken(String token) {
		this.token = token;
	}
	public String getCurrency() {
		return currency;
	}
	protected void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getDes() {
		return des;
	}
	protected void setDes(String des) {
		this.des = des;
	}
	/**
	 * Gross, amount and token are required. If any of them is missing, the method returns null,
	 * and Packages treats that as an entry to skip.
	 */
	public static PackagesData getByJson(JSONObject j, String currency,String des){
		PackagesData pd = null;
		try {
			pd		= new PackagesData();
			pd.setGross(j.getString("gross"));
			pd.setAmount(j.getString("amount"));
			pd.setToken(j.getString("token"));
			pd.setCurrency(currency);
			pd.setDes(des);
		} catch (JSONException e) {
			pd	= null;
			e.printStackTrace();
		}
		return pd;
	}
}
