/*
 * Models a payment channel parsed from JSON and decides whether it should be offered for a given
 * order. getByJson requires name, img, info, type and channel. It then reads an optional currency
 * and, for sub channels, a payment_method object whose entries become PaymentMethod children named
 * by their keys. needShow combines the currency filter with the channel type: a self channel is
 * shown whenever the currency matches, and a sub channel only when some child method accepts the
 * order. The destination activity and the self-pay flag are not read from JSON and change only
 * through their setters.
 */
package com.calrolin.android.model;

import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Channels {
	private final static String CHANNEL_KEYS_NAME			=	"name";
	private final static String CHANNEL_KEYS_LOGO			=	"img";
	private final static String CHANNEL_KEYS_INFO			=	"info";
	private final static String CHANNEL_KEYS_TYPE			=	"type";
	private final static String CHANNEL_KEYS_CURRENCY		=	"currency";
	private final static String CHANNEL_TYPE_SUB			=	"sub";
	private final static String CHANNEL_TYPE_SELF			=	"self";
	private final static String CHANNEL_KEYS_CHANNEL		=	"channel";
	private final static String CHANNEL_KEYS_PAYMETHODS		=	"payment_method";
	
	private String name								= null;
	private String logo								= null;
	private String info								= null;
	private String type								= null;
	private String currency							= null;
	private String channel							= null;
	private Class<?> dstActivity					= null;
	/**
	 * Never null after construction, because the constructor installs an empty list.
	 */
	private List<PaymentMethod> methods				= null;
	private boolean selfPay							= false;
	
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getName() {
		return name;
	}
	public String getLogo() {
		return logo;
	}
	public String getInfo() {
		return info;
	}
	public String getChannel() {
		return channel;
	}
	public Class<?> getDstActivity() {
		return dstActivity;
	}
	public void setDstActivity(Class<?> dstActivity) {
		this.dstActivity = dstActivity;
	}
	public Channels(String name, String logo, String info, String type,String channel) {
		super();
		this.name = name;
		this.logo = logo;
		this.info = info;
		this.type = type;
		this.channel	= channel;
		this.methods	= new ArrayList<PaymentMethod>();
	}
	public boolean isSelfPay() {
		return selfPay;
	}
	public void setSelfPay(boolean selfPay) {
		this.selfPay = selfPay;
	}
	public void addPaymentMethod(PaymentMethod pm){
		this.methods.add(pm);
	}
	public List<PaymentMethod> getMethods() {
		return methods;
	}
	/**
	 * Returns false for a type other than self or sub, and for a sub channel with no methods.
	 * Example: a channel currency of USD with an order currency of CNY gives false before any
	 * method is checked.
	 */
	public boolean needShow(Order order){
		boolean result	= false;
		if(supportCurrency(order.getCurrency())){
			if(this.isSelf()){
				result	= true;
			}else if(this.isSub()){
				for(PaymentMethod method:this.methods){
					if(method.needShow(order)){
						result	= true;
						break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * When checkNull reports the channel currency as unset, any order currency is accepted;
	 * otherwise the match is exact and case-sensitive.
	 */
	public boolean supportCurrency(String currency){
		return (Cutil.checkNull(this.currency)||this.currency.equals(currency));
	}
	/**
	 * Requires a non-null type. getByJson always sets it, but the public constructor accepts null.
	 */
	public boolean isSelf(){
		return this.type.equals(CHANNEL_TYPE_SELF);
	}
	public boolean isSub(){
		return this.type.equals(CHANNEL_TYPE_SUB);
	}
	/**
	 * Returns null if any required key is missing or if any method entry is not a JSON object.
	 * Entries for which PaymentMethod.getByJson yields null are skipped, and each kept entry is
	 * tagged with its key through setMethod.
	 */
	public static Channels getByJson(JSONObject j){
		String name;
		String logo;
		String info;
		String type;
		String channel;
		Channels ch;
		try {
			name	= j.getString(CHANNEL_KEYS_NAME);
			logo	= j.getString(CHANNEL_KEYS_LOGO);
			info	= j.getString(CHANNEL_KEYS_INFO);
			type	= j.getString(CHANNEL_KEYS_TYPE);
			channel	= j.getString(CHANNEL_KEYS_CHANNEL);
			L.v("Create channels:"+name);
			ch		= new Channels(name, logo, info, type,channel);
		} catch (JSONException e) {
			ch		= null;
			return ch;
		}
		try {
			if(j.has(CHANNEL_KEYS_CURRENCY))
				ch.setCurrency(j.getString(CHANNEL_KEYS_CURRENCY));
			if(ch.isSub()&&j.has(CHANNEL_KEYS_PAYMETHODS)){
				JSONObject methods	= j.getJSONObject(CHANNEL_KEYS_PAYMETHODS);
				Iterator<?> keys	=	methods.keys();
				while(keys.hasNext()){
					String method			= (String)keys.next();
					JSONObject pmjson		= methods.getJSONObject(method);
					PaymentMethod pm		= PaymentMethod.getByJson(pmjson);
					if(pm!=null){
						pm.setMethod(method);
						ch.addPaymentMethod(pm);
						L.v("Channel "+ch.getName()+" add payment method:"+pm.getName());
					}
				}
			}
		} catch (JSONException e) {
			return null;
		}
		L.v("Finish Create Channel:"+ch.getName());
		return ch;
	}
}
