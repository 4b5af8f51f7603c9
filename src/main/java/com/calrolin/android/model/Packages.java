/*
 * Represents the price list for one currency, parsed from JSON, and rebuilds it for each payment
 * channel. getByJson reads name, currency, an optional unit and a datas array of PackagesData
 * entries. mergeData leaves the list unchanged for a self channel. For other channels it builds a
 * copy filled from each payment method, using either the original entries or new ones derived from
 * the method's semicolon-separated grosses. The copy skips duplicate grosses and is sorted by
 * gross, highest first.
 */
package com.calrolin.android.model;

import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.L;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packages {
	public static final String TYPE_ORIGIN				= "origin";
	public static final String TYPE_CNY					= "CNY";
	public static final String TYPE_USD					= "USD";
	public static final String TYPE_TWD					= "TWD";
	private String type						= null;
	private String name						= null;
	private String currency					= null;
	private String unit						= null;
	/**
	 * Starts empty; entries are added only through getByJson and MergePackage.
	 */
	private List<PackagesData> datas		= new ArrayList<PackagesData>();
	
	public String getType() {
		return type;
	}
	private void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	private void setName(String name) {
		this.name = name;
	}
	public String getCurrency() {
		return currency;
	}
	private void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getUnit() {
		return unit;
	}
	private void setUnit(String unit) {
		this.unit = unit;
	}
	public List<PackagesData> getDatas() {
		return datas;
	}
	private void addData(PackagesData pd) {
		this.datas.add(pd);
	}
	
	/**
	 * Returns null when the text is not a JSON object or when getByJson fails.
	 */
	public static Packages getByJsonStr(String type,String json){
		Packages p	= null;
		try {
			JSONObject js	= new JSONObject(json);
			p	= getByJson(type,js);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return p;
	}
	/**
	 * The keys name, currency and datas are required, and a failure on any of them discards the
	 * whole package. Entries in datas that lack their own keys are skipped; each kept entry takes
	 * the package currency and uses the package name as its description.
	 */
	public static Packages getByJson(String type,JSONObject json){
		Packages p	= null;
		try {
			p		= new Packages();
			L.v("Get package:"+type);
			p.setType(type);
			p.setName(json.getString("name"));
			p.setCurrency(json.getString("currency"));
			if(json.has("unit"))
				p.setUnit(json.getString("unit"));
			JSONArray datas	= json.getJSONArray("datas");
			for(int i=0;i<datas.length();i++){
				JSONObject data		= datas.getJSONObject(i);
				PackagesData pd		= PackagesData.getByJson(data,p.getCurrency(),p.getName());
				if(pd!=null)
					p.addData(pd);
			}
		} catch (JSONException e) {
			p	= null;
			e.printStackTrace();
		};
		return p;
	}
	/**
	 * Duplicates are judged by exact string equality of gross, so "1" and "1.0" count as
	 * different.
	 */
	private boolean hasThisPackagesData(PackagesData pd){
		boolean result = false;
		for(PackagesData mypd:this.getDatas()){
			if(mypd.getGross().equals(pd.getGross())){
				result	= true;
				break;
			}
		}
		return result;
	}
	/**
	 * The sort parses each gross as a float, so every gross must be numeric. Example: grosses 5,
	 * 20 and 10 end up ordered 20, 10, 5.
	 */
	public void MergePackage(List<PackagesData> pds){
		for(PackagesData pd:pds){
			if(!this.hasThisPackagesData(pd)){
				this.addData(pd);
			}
		}
		Collections.sort(this.datas,new Comparator<PackagesData>(){
			@Override
			public int compare(PackagesData lhs, PackagesData rhs) {
				float lgross	= Float.parseFloat(lhs.getGross());
				float rgross	= Float.parseFloat(rhs.getGross());
				return Float.compare(rgross, lgross);
			}
		});
	}
	/**
	 * For a self channel, p is returned unchanged. Otherwise a new package replaces it and p's own
	 * list is not modified. A non-self channel with no methods yields an empty list.
	 */
	public static Packages mergeData(Packages p,Channels c){
		if(!c.isSelf()){
			Packages newpackage	= new Packages();
			newpackage.setCurrency(p.getCurrency());
			newpackage.setName(p.getName());
			newpackage.setType(p.getType());
			newpackage.setUnit(p.getUnit());
			for(PaymentMethod pm:c.getMethods()){
				newpackage.MergePackage(getDatas(p,pm));
			}
			p	= newpackage;
		}
		return p;
	}
	/**
	 * p must hold at least one entry, because the first entry supplies the currency and
	 * description for generated entries. When the method has no gross, the method shares p's own
	 * list object. Example: grosses "6;30" with unit "10" give amounts 60 and 300. Generated
	 * entries get no token.
	 */
	private	static List<PackagesData> getDatas(Packages p,PaymentMethod pm){
		List<PackagesData> pds;
		PackagesData ori		= p.getDatas().get(0);
		if(Cutil.checkNull(pm.getGross())){
			pds		= p.getDatas();
		}else{
			pds		= new ArrayList<PackagesData>();
			String[] grosses	= pm.getGross().split(";");
			for(String gross:grosses){
				// The amount is gross times unit, exactly in decimal, truncated to an int. Gross "1.5"
				// with unit "10" gives 15. A unit is required whenever the method lists grosses.
				int amount		= new BigDecimal(gross).multiply(new BigDecimal(p.getUnit())).intValue();
				PackagesData pd	= new PackagesData();
				pd.setAmount(""+amount);
				pd.setGross(gross);
				pd.setCurrency(ori.getCurrency());
				pd.setDes(ori.getDes());
				pds.add(pd);
			}
		}
		return pds;
	}
}
