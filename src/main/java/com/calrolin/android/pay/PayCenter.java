/*
 * Runs the payment module's shared static state and its chained asynchronous initialization. The
 * chain loads the app config, then the channel list (from a cached copy or the server), then the
 * package and in-app product lists when the config asks for them, then registers sub-SDKs, and
 * reports the result through PayCore.PayCallback.onInitFinish. After that, order() copies the
 * order into every registered sub-SDK and opens the payment activity, getPayHtml builds an
 * auto-submitting POST page for web payment, and check/confirmOrder work through pending
 * server-side orders. Every field is static and shared by all calls, so order() needs a config
 * from init, and the request builders read the appkey and uid set earlier.
 */
package com.calrolin.android.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.MsgCenter;
import com.calrolin.android.model.AppConfig;
import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Iaps;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Order;
import com.calrolin.android.model.Packages;
import com.calrolin.android.model.Params;
import com.calrolin.android.pay.sub.AbstractSubSDK;
import com.calrolin.android.pay.sub.GooglePlay;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.GA;
import com.calrolin.android.utils.HtmlMaker;
import com.calrolin.android.utils.JSmake;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayCenter {

	/**
	 * 支付封装包，固定
	 */
	private static final String PAYPACK = "com.calrolin.android.pay";
	

	/**
	 * 初始化标记
	 */
	private static boolean initstep_config = false;
	/**
	 * Each flag is set only after its step succeeds. initNext runs the first step whose flag is
	 * still false, and resetInit clears all four before a new run.
	 */
	private static boolean initstep_channel = false;
	private static boolean initstep_packages = false;
	private static boolean initstep_sdk = false;
	
	/**
	 * Billing server endpoints. All requests to them go through the single shared client below.
	 */
	private static String CONFIRM_ORDER = "https://billing.example/api/index/act/mobile_confirm_order";
	private static String CHECK_URL_BASE = "https://billing.example/api/index/act/mobile_check_order";
	private static String CHANGE_CURRENCY = "https://billing.example/api/index/act/mobile_change_currency";
	private static String PAYURL = "https://billing.example/payment/mobiledo";
	private static String SHOWAPI = "https://billing.example/api/index/act/mobile_items_show";
	private static final String CHANNEL_LIST_URL = "https://billing.example/api/index/act/mobile_list_channels_api_v2";
	
	/**
	 * 当前支持的支付方式，初始化时取得
	 */
	private static ArrayList<Channels> channels = new ArrayList<Channels>();
	
	private static Map<Integer, Channels> showChannels = new HashMap<Integer, Channels>();
	
	/**
	 * Sub-SDKs keyed by name; PayCore registers them as "twm" and "googleplay". order() copies
	 * each order's fields into every entry.
	 */
	private static Map<String, AbstractSubSDK> subsdks = new HashMap<String, AbstractSubSDK>();
	
	/**
	 * Filled by initPackages and keyed by the JSON key in the show API's "map" object; getPackage
	 * looks entries up by that key.
	 */
	private static Map<String, Packages> packages = new HashMap<String, Packages>();
	
	/**
	 * In-app product lists per store, rebuilt only when the show response contains "iaps". initSdk
	 * binds each entry to its sub-SDK.
	 */
	private static List<Iaps> twmiaps = new ArrayList<Iaps>();
	private static List<Iaps> googleiaps = new ArrayList<Iaps>();
	
	/**
	 * Set by init and the PayCore setters, and sent as request parameters by check, confirmOrder
	 * and getPayHtml.
	 */
	private static String appkey = null;
	private static String uid = null;
	private static String roleid = null;
	
	private static AppConfig config = null;
	private static PayCore.PayCallback paycallback = null;
	
	/**
	 * True while an init chain is running, so a second init call is ignored. It is cleared when
	 * the chain fails or completes.
	 */
	private static boolean  initBegin = false;
	
	/**
	 * SharedPreferences keys for the cached channel JSON and its expiry timestamp.
	 */
	private static String CHANNEL_INFOS = "channelinfos";
	private static String CHANNEL_INFOS_TIME = "channelinfostime";
	

	private static AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * Reports an order as complete only when it carries a non-empty transaction id. check() calls
	 * handleMessage directly, so this runs synchronously inside the HTTP callback rather than
	 * through the message queue.
	 */
	private static Handler orderhand = new Handler(){
		public void handleMessage(Message msg) {
			Order order = (Order)msg.obj;
			if (!Cutil.checkNull(order.getTransid())) {
				orderSuccess(order);
			}
		}
	};
	
	/**
	 * Stores the key and callback, clears the step flags and starts the chain by feeding initNext
	 * a success message.
	 */
	protected static void init(String appkey, PayCore.PayCallback pc){
		if (!initBegin) {
			PayCenter.appkey = appkey;
			paycallback = pc;
			resetInit();
			initNext(MsgCenter.createSuccessMsg());
		}
	}
	
	/**
	 * True once config, appkey and callback are present and the config and channel steps are done.
	 * Packages and SDK setup are not required, so this can be true while those steps are still
	 * running.
	 */
	protected static boolean isInitFinish(){
		return !Cutil.checkNull(config, appkey, paycallback) && initstep_config
				&& initstep_channel;
	}
	
	protected static void setUid(String u){
		uid = u;
	}
	
	protected static void setRoleId(String rd){
		roleid = rd;
	}
	
	public static String getAppKey(){
		return appkey;
	}
	
	public static String getUid(){
		return uid;
	}
	
	public static String getRoleId(){
		return roleid;
	}
	
	/**
	 * Step dispatcher that every asynchronous step calls back into. A failure message ends the
	 * chain and goes to onInitFinish. Otherwise the first unfinished step runs, in the order
	 * config, channels, packages (only when isShowPackages), SDK. Example: config loads with
	 * showPackages false, so the next calls run initChannels, then initSdk, then report success.
	 */
	private static void initNext(Msg msg){
		if (!msg.isSuccess()) {
			initBegin = false;
			paycallback.onInitFinish(msg);
		} else if (!initstep_config) {
			initConfig();
		} else if (!initstep_channel) {
			initChannels();
		} else if (config != null && config.isShowPackages() && !initstep_packages) {
			initPackages();
		} else if (config != null && !initstep_sdk) {
			initSdk();
		} else {
			paycallback.onInitFinish(MsgCenter.createSuccessMsg());
			initBegin = false;
		}
	}
	
	/**
	 * A later call with the same name replaces the earlier sub-SDK.
	 */
	protected static void putSubSdk(String subname, AbstractSubSDK a){
		subsdks.put(subname, a);
	}
	
	/**
	 * The context is set before the fetch. A null config ends the chain with message 104.
	 */
	private static void initConfig(){
		AppConfig.setContext(PayCore.getContext());
		AppConfig.getConfig(appkey, new AppConfig.configListener(){
			public void onFinish(AppConfig config) {
				if (Cutil.checkNull(config)) {
					initNext(new Msg(104, "Init Failed"));
				} else {
					PayCenter.config = config;
					initstep_config = true;
					initNext(MsgCenter.createSuccessMsg());
				}
			}
		});
	}
	
	protected static Map<String, AbstractSubSDK> getSubSdks(){
		return subsdks;
	}
	
	/**
	 * Tries the cache first and uses the network only on a miss. A network failure ends the chain
	 * with the net error message.
	 */
	private static void initChannels(){
		L.i("Init Channel");
		String cache = getcacheChannelInfo();
		if (!Cutil.checkNull(cache)) {
			initChannels(cache);
		} else {
			client.get(CHANNEL_LIST_URL, new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(Throwable error, String content) {
					initNext(MsgCenter.createNetErrorMsg());
				}

				@Override
				public void onSuccess(String content) {
					initChannels(content);
				}
			});
		}
	}
	
	/**
	 * Cached and network content both pass through here. The response is accepted only when
	 * "status" is "ok" (in any case), and each key under "val" is one channel object; objects that
	 * Channels.getByJson rejects are dropped. A non-ok status yields the JSON error message, and
	 * unparseable JSON yields the net error message.
	 */
	private static void initChannels(String content){
		try {
			JSONObject res = new JSONObject(content);
			if (res.has("status") && res.getString("status").equalsIgnoreCase("ok")) {
				JSONObject val = res.getJSONObject("val");
				Iterator<?> iterator = val.keys();
				// Cleared before the rebuild so that a rerun of init does not duplicate channels.
				channels.clear();
				while (iterator.hasNext()) {
					String channelKey = (String) iterator.next();
					JSONObject channeljson = val.getJSONObject(channelKey);
					Channels channel = Channels.getByJson(channeljson);
					if (channel != null) {
						channels.add(channel);
					}
				}
				// Caching happens only after every channel parsed, so a response that failed to
				// parse is never written to the cache.
				cacheChannelInfo(content);
				initstep_channel = true;
				initNext(MsgCenter.createSuccessMsg());
			} else {
				initNext(MsgCenter.createJsonErrorMsg());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			initNext(MsgCenter.createNetErrorMsg());
		}
	}
	
	protected static void getConversionMap(String deviceId){
		
	}
	
	/**
	 * 获取当前可用的支付方式，产品自己处理
	 * 
	 * @return Channels
	 */
	public static ArrayList<Channels> getChannels(){
		// Returns the live list, whose contents are replaced on each channel parse.
		return channels;
	}
	
	
	protected static void show(){
		
	}
	
	
	
	
	/**
	 * 订单入口
	 * 
	 * @param context 
	 * @param order 订单对象
	 */
	protected static void order(Context context, Order order){
		showChannels.clear();
		// A missing config means init never finished its first step, so the order fails with code
		// 105.
		if (Cutil.checkNull(config)) {
			orderFailed(new Msg(105, "Not init"));
		} else if (order.forbidPay() || Cutil.checkNull(uid)) {
			//不可充值
			orderFailed(MsgCenter.createParamErrorMsg());
		} else {
			// Every registered sub-SDK receives this order's values before the activity starts,
			// replacing any values left from an earlier order.
			for (String subsdk : subsdks.keySet()) {
				subsdks.get(subsdk).setVamount(order.getAmount());
				subsdks.get(subsdk).setDescription(order.getDescription());
				subsdks.get(subsdk).setGross(order.getGross());
				subsdks.get(subsdk).setCurrency(order.getCurrency());
				subsdks.get(subsdk).setProductId(order.getProductId());
				subsdks.get(subsdk).setCustomData(order.getCustomData());
			}
			// The order travels as a Serializable extra under "order". NEW_TASK lets a
			// non-Activity context start the activity.
			Intent intent = new Intent(context, PayCoreMobileActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("order", order);
			intent.putExtras(mBundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	
	/**
	 * Sends a GET with gross and currency. The response goes straight to the caller's handler, and
	 * nothing is stored here.
	 */
	protected static void changeCurrency(String gross, String currency, AsyncHttpResponseHandler callback){
		Params p = new Params();
		p.addParameter("gross", gross);
		p.addParameter("currency", currency);
		client.get(CHANGE_CURRENCY, p.getAsyncParams(), callback);
	}

	
	protected static void orderSuccess(Order order){
		paycallback.onComplete(order);
	}
	
	public static void orderCancel(){
		GA.pay_event("do_pay_cancel");
		paycallback.onCancel();
	}
	
	public static void orderFailed(Msg msg){
		paycallback.onFailed(msg);
	}
	
	
	/**
	 * Fetches one pending order for this user. Each valid order is confirmed and reported; once
	 * the server confirms it, the check runs again for the next one. The loop ends when a
	 * response no longer parses to an order, or a confirm fails.
	 */
	protected static void check(){
		Params p = new Params();
		p.addParameter("appkey", appkey);
		p.addParameter("uid", uid);
		client.get(CHECK_URL_BASE, p.getAsyncParams(), new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				Order order = Order.getByJsonStr(content);
				if (!Cutil.checkNull(order)) {
					//确认该订单已经接收
					confirmOrder(order);
					// The confirm request goes out first, but the order is reported without
					// waiting for the confirm response.
					Message msg = new Message();
					msg.obj = order;
					orderhand.handleMessage(msg);
				} else {
					L.e("Error Check Order");
				}
			}
		});
	}
	
	
	/**
	 * A failed confirm does not change what is reported to the game. Once the server confirms, the
	 * next check starts, so an order is not fetched again while its confirm is on the way, nor
	 * after the server refused it.
	 */
	private static void confirmOrder(final Order order){
		Params p = new Params();
		p.addParameter("appkey", appkey);
		p.addParameter("order_id", order.getOrderid());
		// Confirms by POST. Only a response body equal to "true" (in any case) starts the next
		// check.
		client.post(CONFIRM_ORDER, p.getAsyncParams(), new AsyncHttpResponseHandler(){
			public void onSuccess(String content) {
				L.v("Confirm Order Finish:" + order.getOrderid());
				if ("true".equalsIgnoreCase(content))
					PayCenter.check();
			}
		});
	}
	
	
	/**
	 * Callers get AppConfig.getDefault() until init has loaded a config.
	 */
	public static AppConfig getPayConfig() {
		return config != null ? config : AppConfig.getDefault();
	}
	
	
	/**
	 * Builds an HTML page whose head defines a JavaScript post() helper and whose body calls it,
	 * so loading the page submits the parameters as a form POST to url.
	 */
	public static String getHtmlPost(String url, Params posts){
		HtmlMaker html = new HtmlMaker("html");
		HtmlMaker head = new HtmlMaker("head");
		JSmake jshead = new JSmake();
		// post() creates a hidden form with one textarea per parameter key, appends the form to
		// the body and submits it.
		jshead.addJS("function post(URL, PARAMS) {").addJS("var temp = document.createElement(\"form\");").addJS("temp.action = URL;")
				.addJS("temp.method = \"post\";").addJS("temp.style.display = \"none\";").addJS("for (var x in PARAMS) {")
				.addJS("var opt = document.createElement(\"textarea\");").addJS("opt.name = x;").addJS("opt.value = PARAMS[x];")
				.addJS("temp.appendChild(opt);").addJS("}").addJS("document.body.appendChild(temp);").addJS("temp.submit();").addJS("return temp;").addJS("}");
		head.addContent(jshead.toString());
		html.addHtml(head);
		
		// Values that Cutil.checkNull reports as missing are left out, so they are not sent as
		// form fields.
		JSONObject jdata = new JSONObject();
		try {
			for (String key : posts.getMap().keySet()) {
				String value = posts.getMap().get(key);
				if (!Cutil.checkNull(value)) {
					jdata.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		HtmlMaker body = new HtmlMaker("body");
		JSmake jsbody = new JSmake();
		jsbody.addJS("post('" + url + "', " + jdata.toString() + ");");
		body.addContent(jsbody.toString());
		html.addHtml(body);
		return html.toString();
	}
	
	
	protected static String getPayHtml(Order order){
		return getPayHtml(order, null);
	}
	
	/**
	 * Adds the app, user, order, phone and country fields to the given params, or to new ones when
	 * params is null, records a web pay event and wraps everything in an auto-posting page aimed
	 * at PAYURL. The role falls back to uid when no role id is set.
	 */
	protected static String getPayHtml(Order order, Params params){
		if (params == null) {
			params = new Params();
		}
		params.addParameter("app_key", appkey);
		params.addParameter("uid", uid);
		params.addParameter("channel", order.getChannel());
		params.addParameter("payment_method", order.getPaymentMethod());
		params.addParameter("elex_mobile", "true");
		params.addParameter("vamount", order.getAmount());
		params.addParameter("description", order.getDescription());
		params.addParameter("amount", order.getGross());
		params.addParameter("currency", order.getCurrency());
		params.addParameter("product_id", order.getProductId());
		params.addParameter("phone", PayCore.phone);
		params.addParameter("country", PayCore.getCountry());
		params.addParameter("custom_data", order.getCustomData());
		params.addParameter("role", Cutil.checkNull(roleid) ? uid : roleid);
		GA.pay_event("do_pay_order", "web");
		return getHtmlPost(PAYURL, params);
	}
	
	
	
	/**
	 * Writes only when the config enables caching. Expiry is the current time plus 21,600,000 ms,
	 * which is six hours.
	 */
	private static void cacheChannelInfo(String channelInfo){
		if (config != null && config.cache()) {
			SharedPreferenceUtil.saveStringParam(PAYPACK, PayCore.getContext(), CHANNEL_INFOS, channelInfo);
			SharedPreferenceUtil.saveLongParam(PAYPACK, PayCore.getContext(), CHANNEL_INFOS_TIME, System.currentTimeMillis() + 21600000);
		}
	}
	
	/**
	 * Returns null when caching is off or the stored expiry has passed. A stored time of 0 means
	 * no expiry was saved and still takes the read path. Example: saved at T with expiry
	 * T+21,600,000, then read one millisecond after that, so the cache counts as expired and the
	 * network is used.
	 */
	private static String getcacheChannelInfo(){
		String channelInfo = null;
		if (config != null && config.cache()) {
			long time = SharedPreferenceUtil.getLongParam(PAYPACK, PayCore.getContext(), CHANNEL_INFOS_TIME, 0);
			if (time != 0 && System.currentTimeMillis() > time) {
				L.i("Cache is expired");
			} else {
				L.i("Get Channel from cache");
				channelInfo = SharedPreferenceUtil.getStringParam(PAYPACK, PayCore.getContext(), CHANNEL_INFOS);
			}
		} else {
			L.i("Cache is close");
		}
		return channelInfo;
	}
	
	/**
	 * The appkey is appended to the query string. A network failure ends the chain with the net
	 * error message.
	 */
	protected static void initPackages(){
		client.get(SHOWAPI + "?appkey=" + appkey, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				initPackages(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				PayCenter.initNext(MsgCenter.createNetErrorMsg());
			}
		});
	}
	
	/**
	 * Fills packages from val.map and, when "iaps" exists, rebuilds the "twm" and "googleplay"
	 * lists; each store array is optional. Without "iaps" the previous product lists are kept.
	 * Status and parse errors end the chain the same way as the channel parse.
	 */
	private static void initPackages(String content){
		try {
			JSONObject res = new JSONObject(content);
			if (res.has("status") && res.getString("status").equalsIgnoreCase("ok")) {
				JSONObject val = res.getJSONObject("val");
				JSONObject map = val.getJSONObject("map");
				packages.clear();
				for (Iterator<?> it = map.keys(); it.hasNext();) {
					String key = (String) it.next();
					JSONObject p = map.getJSONObject(key);
					Packages pack = Packages.getByJson(key, p);
					if (pack != null) {
						packages.put(key, pack);
					}
				}
				if (val.has("iaps")) {
					JSONObject iaps = val.getJSONObject("iaps");
					twmiaps.clear();
					googleiaps.clear();
					JSONArray jarr;
					JSONObject jo;
					if (iaps.has("twm")) {
						jarr = iaps.getJSONArray("twm");
						for (int i = 0; i < jarr.length(); i++) {
							jo = jarr.getJSONObject(i);
							Iaps iap = Iaps.getByJson("twm", jo);
							if (iap != null) {
								twmiaps.add(iap);
							}
						}
					}
					if (iaps.has("googleplay")) {
						jarr = iaps.getJSONArray("googleplay");
						for (int i = 0; i < jarr.length(); i++) {
							jo = jarr.getJSONObject(i);
							Iaps iap = Iaps.getByJson("googleplay", jo);
							if (iap != null) {
								googleiaps.add(iap);
							}
						}
					}
				}
				initstep_packages = true;
				initNext(MsgCenter.createSuccessMsg());
			} else {
				initNext(MsgCenter.createJsonErrorMsg());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			initNext(MsgCenter.createNetErrorMsg());
		}
	}
	
	protected static void showPackages(Context context){
		Intent intent = new Intent(context, PayShowPackagesActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Returns null for an unknown package id.
	 */
	protected static Packages getPackage(String pid){
		return packages.containsKey(pid) ? packages.get(pid) : null;
	}
	
	/**
	 * Returns null for any type other than "twm" or "googleplay". type must not be null.
	 */
	protected static List<Iaps> getIaps(String type){
		return type.equals("twm") ? 
				twmiaps : 
					(type.equals("googleplay") ? googleiaps : null);
	}
	
	
	/**
	 * Each store is registered only when its channel is not hidden in the config and it has at
	 * least one in-app product. TWM is initialized and then bound; Google Play has its SKUs bound
	 * before init. The step counts as done at once without waiting for Google Play's init result,
	 * and a Google Play failure only logs and calls config.showAllChannels.
	 */
	private static void initSdk(){
		if (config != null && !config.isChannelHidden("twm") && twmiaps.size() > 0) {
			L.i("Add TWM SDK");
			PayCore.add(PayCore.SDK_TWM);
			PayCore.twm.init(PayCore.getContext());
			for (Iaps iap : twmiaps) {
				L.v("BIND TWM CODE:" + iap.getProductid());
				PayCore.twm.bind(iap.getIapcode(), iap.getProductid());
			}
		}
		if (config != null && !config.isChannelHidden("googleplay") && googleiaps.size() > 0) {
			PayCore.add(PayCore.SDK_GOOGLEPLAY);
			for (Iaps iap : googleiaps) {
				PayCore.googleplay.bindSKU(iap.getIapcode(), iap.getProductid());
				L.v("Bind SKU:" + iap.getIapcode() + " on " + iap.getProductid());
			}
			PayCore.googleplay.init(new GooglePlay.initGooglePlayListener(){
				@Override
				public void initSuccess() {
					L.i("Google Play Init Success");
				}

				@Override
				public void initFailed(String msg) {
					L.e("Google Play Init Failed:" + msg);
					config.showAllChannels();
				}
				
			});
		}
		initstep_sdk = true;
		initNext(MsgCenter.createSuccessMsg());
	}
	
	/**
	 * Marks a chain as running and clears every step flag, so the next initNext starts again from
	 * the config step.
	 */
	private static void resetInit(){
		initBegin = true;
		initstep_config = false;
		initstep_channel = false;
		initstep_packages = false;
		initstep_sdk = false;
	}
 }
