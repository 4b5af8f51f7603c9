/*
 * Holds the description of the order being paid as a string map keyed by the constants below
 * (amount, gross, currency, description, product id, custom data), which a subclass reads when its
 * order runs. It also guards a single asynchronous operation at a time. Callers fill the map
 * through the setters or setOrder before calling order. Subclasses bracket asynchronous work with
 * flagStartAsync or setflagStartAsync and then flagEndAsync, and clear releases the guard.
 */
package com.calrolin.android.pay.sub;

import android.app.Activity;

import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Order;
import com.calrolin.android.utils.L;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSubSDK {
	
	public static final String CUSTOM = "customData";
	/**
	 * 金額
	 */
	public static final String VAMOUNT = "vamount";
	
	/**
	 * 產品價格
	 */
	public static final String GROSS = "gross";
	/**
	 * 幣別
	 */
	public static final String CURRENCY = "currency";
	/**
	 * 產品描述
	 */
	public static final String DESCRIPTION = "description";
	/**
	 * 產品ID
	 */
	public static final String PRODUCTID = "productId";
	
	/**
	 * boolean whether an async operation is in progress
	 */
	boolean mAsyncInProgress = false;
	/**
	 * which async operation is in progress
	 */
	String mAsyncOperation = "";	
	
	/**
	 * Keyed by the public constants, one value per key, so a later setter or setOrder call
	 * overwrites what an earlier one stored.
	 */
	private Map<String,String> attributes = null;
	
	public AbstractSubSDK(){
		attributes = new HashMap<String,String>();
	}
	
	public void setAttribute(String key, String value) {
		if (attributes == null){
			attributes = new HashMap<String,String>();
		}
		
		attributes.put(key, value);
	}
	
	/**
	 * Returns null both for a key never set and for a key stored with a null value; hasAttribute
	 * tells the two apart.
	 */
	public String getAttribute(String key) {
		String value = null;
		
		if (attributes == null){
			attributes = new HashMap<String,String>();
		}else{
			if (attributes.containsKey(key)){
				value = attributes.get(key);
			}
		}
		return value;		
	}
	
	/**
	 * True whenever the key is present, even if the value stored under it is null.
	 */
	public boolean hasAttribute(String key) {
		return (attributes == null || !(attributes.containsKey(key))? false:true);
	}
	
	public void setVamount(String vamount) {
		// The ""+ concatenation stores a null argument as the four-character string "null",
		// whereas setOrder stores the Order getters' results as returned, null included.
		setAttribute(VAMOUNT, ""+vamount);
	}
	
	public void setGross(String gross) {
		setAttribute(GROSS, ""+gross);
	}
	
	public void setCurrency(String currency) {
		setAttribute(CURRENCY, ""+currency);
	}
	
	public void setDescription(String description) {
		setAttribute(DESCRIPTION, ""+description);
	}
	
	public void setProductId(String productid) {
		setAttribute(PRODUCTID, ""+productid);
	}
	
	public void setCustomData(String customData) {
		setAttribute(CUSTOM, ""+customData);
	}
	
	public void setOrder(Order order) {
		setAttribute(VAMOUNT, order.getAmount());
		setAttribute(GROSS,order.getGross());
		setAttribute(DESCRIPTION,order.getDescription());
		setAttribute(CURRENCY, order.getCurrency());
		setAttribute(PRODUCTID, order.getProductId());
		setAttribute(CUSTOM, order.getCustomData());
	}
	
	/**
	 * 開啟計費功能
	 * @param act
	 */
	public abstract void order(Activity act);
	
	/**
	 * 獲取計費渠道相關信息
	 * @return
	 */
	public abstract Channels getChannels();
	
	public abstract boolean isInit();
	
	public abstract boolean needShow();
	
	/**
	 * Sets the flag to indicate that an async operation is in progress.
	 */
	protected void flagStartAsync(String operation) {
		// Throws here, while setflagStartAsync below logs and returns false in the same case, so
		// the caller chooses between failing hard and skipping. Both record the name that later
		// log and error messages report.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation(" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		L.v("Starting async operation: " + operation);
	}
	
	/**
	 * Indicates that a async operation has completed so that
	 * another async operation can be run.
	 */
	protected void flagEndAsync() {
		L.v("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}
	
	protected boolean setflagStartAsync(String operation) {
		if (mAsyncInProgress) {
			L.e("Can't start async operation (" + operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
			return false;
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		L.v("Starting async operation: " + operation);
		return true;
	}

	/**
	 * Only resets the async guard; the attribute map keeps its values for the next order.
	 */
	public void clear() {
		flagEndAsync();
	}
	
}
