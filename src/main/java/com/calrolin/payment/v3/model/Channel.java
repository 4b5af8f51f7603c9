/*
 * Holds one payment channel. The constructor fixes the image, name and info, and setters fill in
 * the channel id, method, gross, currency, proxy, the self-pay flag and the form inputs later.
 * Fields that are never set read back as null, and selfPay reads back as false.
 */
package com.calrolin.payment.v3.model;

import com.calrolin.android.model.ChannelInput;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of the mobile mall: a web channel with its payment method, optional currency, proxy
 * and form inputs, or a self-pay channel of a sub-SDK.
 */
public class Channel {
	private String img;
	private String name;
	private String info;
	private String channel;
	private String method;
	private String gross;
	private String currency;
	private String proxy;
	private boolean selfPay = false;
	/**
	 * Starts as an empty list, so getInputs never returns null. getInputs hands out this same
	 * list, so changes made through the returned list change the channel.
	 */
	private List<ChannelInput> inputs = new ArrayList<ChannelInput>();

	public Channel(String img, String name, String info) {
		this.img = img;
		this.name = name;
		this.info = info;
	}

	public String getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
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

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public boolean isSelfPay() {
		return selfPay;
	}

	public void setSelfPay(boolean selfPay) {
		this.selfPay = selfPay;
	}

	public List<ChannelInput> getInputs() {
		return inputs;
	}

	/** Adds one input to the channel's form. */
	public void setInputs(ChannelInput input) {
		// Each call appends and never replaces, so passing the same input twice puts it in the
		// list twice.
		inputs.add(input);
	}
}
