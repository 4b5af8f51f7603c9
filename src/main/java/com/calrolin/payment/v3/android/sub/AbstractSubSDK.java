/*
 * Base class for payment channel SDKs. Order details arrive as string attributes through the typed
 * setters, and subclasses read them back with the same key constants when they implement order,
 * needShow, isInit and getChannel. Two fields track one async operation at a time. flagStartAsync
 * or setflagStartAsync claims that slot, and flagEndAsync releases it (clear also calls
 * flagEndAsync), so each start must be ended before the next one can begin.
 */
package com.calrolin.payment.v3.android.sub;

import android.app.Activity;

import com.calrolin.payment.v3.model.Channel;
import com.calrolin.android.utils.L;

import java.util.HashMap;
import java.util.Map;

/**
 * 抽象SDK类
 * 所有SDK需要继承此类
 */
public abstract class AbstractSubSDK {

    /**
     * Keys into the attribute map; subclasses must read with these exact strings to get back what
     * the setters stored.
     */
    public static final String VAMOUNT = "vamount";
    public static final String GROSS = "gross";
    public static final String CURRENCY = "currency";
    public static final String DESCRIPTION = "description";
    public static final String PRODUCTID = "productId";
    public static final String CUSTOM = "customData";

    /**
     * 异步操作进行中的标志位
     */
    boolean mAsyncInProgress = false;
    /**
     * 异步操作名字
     */
    String mAsyncOperation = "";
    
    /**
     * Holds every attribute as text; setting a name again replaces the earlier value.
     */
    private Map<String,String> attributes=null;
    
    public AbstractSubSDK(){
    	attributes=new HashMap<String,String>();
    }
    
    public void setAttribute(String name,String attr){
        if (attributes == null){
            attributes = new HashMap<String, String>();
        }
    	attributes.put(name, attr);    	
    }
    
    /**
     * Returns null both for a name never set and for a name stored with a null value.
     */
    public String getAttribute(String name){
        String result=null;
        if (attributes == null){
            attributes=new HashMap<String,String>();
        }
        else if (attributes.containsKey(name)){
            result = attributes.get(name);
        }

    	return result;
    }
    
    public boolean hasAttribute(String name){
    	return attributes!= null && attributes.containsKey(name);
    }
    
    
    /**
     * Stored as decimal text, e.g. 100 becomes "100", so readers must parse it back to a number.
     */
    public void setVamount(int vamount){
    	setAttribute(VAMOUNT, ""+vamount);
    }
    
    /**
     * Concatenating with "" stores a null argument as the text "null" rather than leaving the key
     * absent.
     */
    public void setGross(String gross){
    	setAttribute(GROSS, ""+gross);
    }
    
    public void setCurrency(String currency){
    	setAttribute(CURRENCY, ""+currency);
    }
    
    public void setDescription(String description){
    	setAttribute(DESCRIPTION, ""+description);
    }
    
    public void setProductId(String productid){
    	setAttribute(PRODUCTID, ""+productid);
    }
    
    public void setCustomData(String customData){
    	setAttribute(CUSTOM, ""+customData);
    }
    
    public abstract void order(Activity a);

    public abstract boolean needShow();
    
    public abstract boolean isInit();
    
    public abstract Channel getChannel();
    
    public void clear(){
    	flagEndAsync();
    }
    
    
    /**
     * 标记一个异步操作开始
     *
     * @param operation 异步操作的一个短名字，用于判断是否有多个异步操作同时运行
     * @returns 如果当前没有运行异步操作，不返回，如果已经运行，抛出异常
     */
    protected void flagStartAsync(String operation) {
        // Fails fast instead of queuing: a second start before flagEndAsync throws, and the
        // message names both operations.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" +
                    operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        L.d("Starting async operation: " + operation);
    }
    
    /**
     * 标记异步开始
     * @return 如果已经有异步操作，返回false
     */
    protected boolean setflagStartAsync(String operation){
    	// Runs the same check as flagStartAsync, but logs the clash and returns false, leaving the
    	// running operation's name unchanged.
    	boolean result = true;
        if (mAsyncInProgress) {
        	L.e("Can't start async operation (" +
                    operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        	result = false;
        }
        else{
        	mAsyncOperation = operation;
        	mAsyncInProgress = true;
        	L.d("Starting async operation: " + operation);
        }
        return result;
    }

    /**
     * 标记一个异步操作结束
     */
    protected void flagEndAsync() {
    	L.d("Ending async operation: " + mAsyncOperation);
        // Resets without checking, so ending when nothing is running only writes a log line.
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }



}
