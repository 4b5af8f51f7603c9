/*
 * Describes one form field of a payment channel, filled from a JSON object whose keys are all
 * optional.
 */
package com.calrolin.android.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInput {
	private String id			= null;
	private String name			= null;
	private String caption		= null;
	private String placeholder	= null;
	private	String type			= null;
	private Map<String,String> options	= null;
	private String option_type	=	null;
	
	/**
	 * A key absent from the JSON leaves its field null. Options are read only when type is exactly
	 * "select" and an options object exists; each option key maps to its string value. A
	 * JSONException part way through keeps the fields already set and leaves the rest null, so
	 * option_type stays null if reading options fails.
	 */
	public ChannelInput(JSONObject i) {
		try {
			if(i.has("id")) id					= i.getString("id");
			if(i.has("name")) name				= i.getString("name");
			if(i.has("caption"))caption			= i.getString("caption");
			if(i.has("placeholder"))placeholder	= i.getString("placeholder");
			if(i.has("type")) type				= i.getString("type");
			if("select".equals(type)&&i.has("options")){
				options				= new HashMap<String, String>();
				Iterator<?> ops		= i.getJSONObject("options").keys();
				while(ops.hasNext()){
					String k 	= (String)ops.next();
					options.put(k, i.getJSONObject("options").getString(k));
				}
			}
			if(i.has("option_type")) option_type	= i.getString("option_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public String getOption_type() {
		return option_type;
	}

	
	
}
