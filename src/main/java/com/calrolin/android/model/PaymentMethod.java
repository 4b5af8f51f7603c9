/*
 * Parses one payment method from its JSON object, including its form inputs, and needShow decides
 * whether the method fits an order's gross. The method key is not inside the object, so the caller
 * must set it with setMethod after parsing.
 */
package com.calrolin.android.model;

import com.calrolin.android.utils.Cutil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment method of a sub channel: its name, the grosses it takes ("1;5;10", any when empty),
 * a message and the inputs of its form. The JSON key is the method itself, set by the channel.
 */
public class PaymentMethod {
	private String method = null;
	private String name = null;
	private String gross = null;
	private String message = null;
	private List<ChannelInput> inputs = new ArrayList<ChannelInput>();

	/**
	 * Returns null when the method has no name.
	 */
	public static PaymentMethod getByJson(JSONObject j) {
		try {
			PaymentMethod pm = new PaymentMethod();
			pm.name = j.getString("name");
			pm.gross = j.optString("gross", null);
			pm.message = j.optString("message", null);
			JSONArray input = j.optJSONArray("input");
			// A missing input array leaves the list empty, but one malformed entry throws
			// JSONException and drops the whole method.
			for (int i = 0; input != null && i < input.length(); i++) {
				pm.inputs.add(new ChannelInput(input.getJSONObject(i)));
			}
			return pm;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A method without grosses takes any order; otherwise the order's gross must be one of them,
	 * compared as numbers.
	 */
	public boolean needShow(Order order) {
		if (Cutil.checkNull(gross)) {
			return true;
		}
		try {
			BigDecimal g = new BigDecimal(order.getGross());
			// Example: grosses "1;5;10" and an order gross of "5.00" match, because compareTo
			// ignores scale. An empty piece, as in "1;;5", is skipped.
			for (String s : gross.split(";")) {
				if (!Cutil.checkNull(s) && new BigDecimal(s.trim()).compareTo(g) == 0) {
					return true;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
		return false;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getName() {
		return name;
	}

	public String getGross() {
		return gross;
	}

	public String getMessage() {
		return message;
	}

	public List<ChannelInput> getInputs() {
		return inputs;
	}
}
