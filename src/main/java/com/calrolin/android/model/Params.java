/*
 * Collects request parameters in a HashMap and renders them as a query string, a name-value list
 * or an async-http RequestParams. The order of parameters follows the HashMap and is not fixed.
 */
package com.calrolin.android.model;

import com.loopj.android.http.RequestParams;
import com.calrolin.android.utils.Cutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Params {
	HashMap<String, String> param	= null;
	public Params(){
		param	= new HashMap<String, String>();
	}
	/**
	 * Adding a key that already exists replaces its earlier value. A null value is stored but left
	 * out of every output form.
	 */
	public void addParameter(String key,String value){
		this.param.put(key, value);
	}
	/**
	 * Values are appended without URL encoding. Example: a=1 and b=2 give "a=1&b=2" in some order,
	 * and an empty map gives an empty string.
	 */
	public String toUrl(){
		StringBuffer sb	= new StringBuffer();
		for(String key:this.param.keySet()){
			String value	= param.get(key);
			if(value!=null){
				sb.append(key+"="+value+"&");
			}
		}
		return sb.length()>0?sb.toString().substring(0, sb.length()-1):"";
	}
	
	public Map<String, String> getMap() {
		return param;
	}
	public List<NameValuePair> getParams(){
		List<NameValuePair> list	= new ArrayList<NameValuePair>();
		for(String key:this.param.keySet()){
			String value	= param.get(key);
			if(value!=null)
				list.add(new BasicNameValuePair(key,value));
		}
		return list;
	}
	public boolean hasKey(String key){
		return this.param.containsKey(key);
	}
	
	public RequestParams getAsyncParams(){
		RequestParams p = new RequestParams();
		for(String key:this.param.keySet()){
			String value	= param.get(key);
			// Filters values with checkNull rather than the plain null test used by toUrl and
			// getParams.
			if(!Cutil.checkNull(value))
			p.add(key, value);
		}
		return p;
	}
	
	/**
	 * Keys from p overwrite same-named keys here, and keys new to this instance are added. This
	 * instance is modified and returned, and it is also returned unchanged when p is null.
	 */
	public Params merge(Params p){
		if(p!=null){
			for(String key:this.param.keySet()){
				if(p.hasKey(key)){
					this.param.put(key, p.getMap().get(key));
				}
			}
			for(String key:p.getMap().keySet()){
				this.param.put(key, p.getMap().get(key));
			}
			return this;
		}else
			return this;
	}
	
}
