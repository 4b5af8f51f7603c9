/*
 * Holds the payment settings fetched from a remote config endpoint and hands them to a listener. A
 * caller may first register a Context through setContext, so that getConfig can attach the
 * network's MCC/MNC as the imsi parameter. getConfig sends an asynchronous GET with the appkey and
 * builds a fresh AppConfig from the JSON reply. It passes that config to configListener.onFinish,
 * or passes null when the request fails or the body is not valid JSON. Each field keeps its
 * default unless the reply's status is ok and the matching key in val carries the enabling value.
 */
package com.calrolin.android.model;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
	private static final String CONFIG_URL				=	"https://v3.pay.example/api/index/act/mobile_get_config";
	/**
	 * The defaults below are what callers see when the server omits a key or answers with a status
	 * other than ok: nothing hidden, no caching, Google Play open, filtered channels, no PC
	 * payment and no packages shown.
	 */
	private List<String> hiddenChannels 				= new ArrayList<String>();
	private boolean cacheData 							= false;
	private boolean openGooglePlay						= true;
	private boolean showAll								= false;
	private boolean pcpay								= false;
	private boolean show								= false;
	/**
	 * Shared by every instance and null until setContext runs; while it is null, the imsi
	 * parameter is left out of the request.
	 */
	private static Context context						= null;
	private AppConfig(){
	}
	public static void setContext(Context con){
		context	= con;
	}
	/**
	 * Returns a new instance with default values on each call, not a shared one, so a change made
	 * to one instance is not seen through another.
	 */
	public static AppConfig getDefault(){
		return new AppConfig();
	}
	/**
	 * Exact, case-sensitive match against names from the server's hidden array or from
	 * setHiddenChannel.
	 */
	public boolean isChannelHidden(String channelname){
		return this.hiddenChannels.contains(channelname);
	}
	public boolean cache(){
		return this.cacheData;
	}
	public boolean isGooglePlayOpen(){
		return this.openGooglePlay;
	}
	public void showAllChannels(){
		this.showAll	= true;
	}
	public boolean isShowAll(){
		return this.showAll;
	}
	public void setHiddenChannel(String sdk){
		this.hiddenChannels.add(sdk);
	}
	public boolean canPayByPC(){
		return this.pcpay;
	}
	public boolean isShowPackages(){
		return this.show;
	}
	
	public static void getConfig(String appkey,final configListener listener){
		L.i("Init Config");
		AsyncHttpClient client	=	new AsyncHttpClient();
		Params p = new Params();
		p.addParameter("appkey", appkey);
		// The imsi parameter is sent only when a Context is set and the MCC/MNC lookup yields a
		// value.
		if(AppConfig.context!=null&& NetUtil.getMCCMNC(AppConfig.context)!=null)
			p.addParameter("imsi", NetUtil.getMCCMNC(AppConfig.context));
		client.get(CONFIG_URL, p.getAsyncParams(), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				AppConfig config	= null;
				try {
					JSONObject j = new JSONObject(content);
					// Created before the status check, so a parsable reply whose status is not ok
					// still yields a default config rather than null.
					config	= new AppConfig();
					if(j.has("status")&&j.getString("status").equalsIgnoreCase("ok")){
						JSONObject val	= j.getJSONObject("val");
						if(val.has("hidden")){
							JSONArray hidden	= val.getJSONArray("hidden");
							config.hiddenChannels.clear();
							for(int i=0;i<hidden.length();i++){
								L.v("Channel "+hidden.getString(i)+" has bean hidden.");
								config.hiddenChannels.add(hidden.getString(i));
							}
						}
						// Each flag is compared case-insensitively, so "OPEN" and "open" both
						// enable caching; any other value, or an absent key, leaves the default.
						if(val.has("cache")&&val.getString("cache").equalsIgnoreCase("open")){
							L.i("Cache is been opened");
							config.cacheData	= true;
						}
						if(val.has("googleplay")&&val.getString("googleplay").equalsIgnoreCase("off")){
							L.i("Google Play is bean closed");
							config.openGooglePlay	=	false;
						}
						if(val.has("channels")&&val.getString("channels").equalsIgnoreCase("all")){
							L.i("show All Channels");
							config.showAll	=	true;
						}
						if(val.has("pcpay")&&val.getString("pcpay").equalsIgnoreCase("on")){
							L.i("PC Can Pay");
							config.pcpay	=	true;
						}
						if(val.has("show")&&val.getString("show").equalsIgnoreCase("on")){
							L.i("Show Packages");
							config.show	=	true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					config	= null;
				}
				L.v("Init Config Finish:"+(!Cutil.checkNull(config)));
				listener.onFinish(config);
			}
			@Override
			public void onFailure(Throwable error,String content) {
				listener.onFinish(null);
			}
		});
		
	}
	/**
	 * Callback for getConfig, called from the HTTP client's success or failure handler for each
	 * request.
	 */
	public interface configListener{
		public void onFinish(AppConfig config);
	}
}
