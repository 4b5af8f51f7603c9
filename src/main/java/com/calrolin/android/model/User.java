/*
 * Holds the logged-in account's id, login key, name and VIP level and converts it to and from
 * JSON, where the level is stored under the key "level".
 */
package com.calrolin.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User{
	private String uid			=	null;
	private String loginkey		=	null;
	private String username		=	null;
	private String viplevel		=	null;
	
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLoginkey() {
		return loginkey;
	}

	public void setLoginkey(String loginkey) {
		this.loginkey = loginkey;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getViplevel() {
		return viplevel;
	}

	public void setViplevel(String viplevel) {
		this.viplevel = viplevel;
	}


	/**
	 * Returns null for text that is not a JSON object or that lacks any of level, loginkey, uid or
	 * username.
	 */
	public static User BuildByJsonStr(String json){
		User u	= null;
		try {
			JSONObject j		= new JSONObject(json);
			u					= new User();
			u.setViplevel(j.getString("level"));
			u.setLoginkey(j.getString("loginkey"));
			u.setUid(j.getString("uid"));
			u.setUsername(j.getString("username"));
		} catch (JSONException e) {
			u				= null;
			e.printStackTrace();
		}
		return u;
	} 
	
	/**
	 * Uses the same mapping as BuildByJsonStr, but on an object that has already been parsed.
	 */
	public static User BuildByJson(JSONObject j){
		User u	= null;
		try {
			u					= new User();
			u.setViplevel(j.getString("level"));
			u.setLoginkey(j.getString("loginkey"));
			u.setUid(j.getString("uid"));
			u.setUsername(j.getString("username"));
		} catch (JSONException e) {
			u	= null;
			e.printStackTrace();
		}
		return u;
	} 
	
	/**
	 * Writes the four fields back under the keys the builders read, so a user with all four fields
	 * set round-trips through BuildByJsonStr. JSONObject.put removes the key when given a null
	 * field, and the builders then reject the result.
	 */
	public String toJsonStr(){
		JSONObject j	= new JSONObject();
		try {
			j.put("level", this.getViplevel());
			j.put("loginkey", this.getLoginkey());
			j.put("uid", this.getUid());
			j.put("username", this.getUsername());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return j.toString();
	}
	
	

}
