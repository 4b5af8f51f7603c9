/*
 * Maps a currency code to a display name and an image resource name through a fixed lookup.
 */
package com.calrolin.android.model;

public class Currency {
	public final static String CNY				=	"CNY";
	public final static String USD				=	"USD";
	public final static String TWD				=	"TWD";
	public final static String BRL				=	"BRL";
	public final static String HKD				=	"HKD";
	public final static String TRY				=	"TRY";
	
	private String name					= null;
	private String img					= null;
	
	public Currency(String name, String img) {
		super();
		this.name = name;
		this.img = img;
	}
	public String getName() {
		return name;
	}
	public String getImg() {
		return img;
	}
	/**
	 * Exact, case-sensitive match. A code not listed in the branches below, or null, returns null,
	 * and each match builds a new Currency.
	 */
	public static Currency getClass(String str){
		if("CNY".equals(str)){
			return new Currency("CNY","mobilev2_337_currency_cny");
		}else if("USD".equals(str)){
			return new Currency("USD","mobilev2_337_currency_usd");
		}else if("TWD".equals(str)){
			return new Currency("TWD","mobilev2_337_currency_twd");
		}else if("BRL".equals(str)){
			return new Currency("BRL","mobilev2_337_currency_brl");
		}else if("TRY".equals(str)){
			return new Currency("TRY","mobilev2_337_currency_try");
		}
		return null;
	}
}
