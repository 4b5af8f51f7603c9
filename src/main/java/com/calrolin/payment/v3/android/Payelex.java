/*
 * Static entry point for an in-app payment layer. init stores the app key, user, callback and test
 * flag, then a background thread fetches remote config and, when Google Play is switched off, the
 * channel list. It then posts to the handler, which reports onInit 100 or 101. add registers
 * sub-SDKs only after that config step, and beginPay opens either the Google Play activity or the
 * mall activity. check polls the server for paid orders, hands each to onSuccess, confirms it with
 * finishOrder and polls again, with all state held in static fields shared across these threads.
 */
package com.calrolin.payment.v3.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.calrolin.payment.v3.android.sub.AbstractSubSDK;
import com.calrolin.payment.v3.android.sub.GooglePlay;
import com.calrolin.payment.v3.android.sub.MM;
import com.calrolin.payment.v3.android.sub.TWM;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.android.model.ChannelInput;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.Order;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.NetUtil;
import com.calrolin.android.model.Params;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payelex {

	/**
	 * Orientation values stored by setScreen into screenSetting; NOSETTING is its starting value.
	 */
	public static final int LANDSCAPE = 1;
	public static final int PORTRAIT = 2;
	public static final int NOSETTING = 0;
	/**
	 * Message codes for the handler: NONE and FINISHINITANDCHECK both report init status,
	 * ONLYCHECK starts an order check, ERROR only logs and RUNPAY does nothing.
	 */
	private static final int RUNPAY = 1;
	private static final int NONE = 0;
	private static final int FINISHINITANDCHECK = 2;
	private static final int ONLYCHECK = 3;
	private static final int ERROR = 9;
	/**
	 * Codes accepted by add(int) and isSDKon.
	 */
	public static final int SDK_MM = 11;
	public static final int SDK_GOOGLEPLAY = 21;
	public static final int SDK_TWM = 31;
	private Payelex() {
	}

	/**
	 * SharedPreferences file for the channel cache; every key written to it gets appKey appended
	 * (see getShare).
	 */
	private static final String SHAREPACK = "com.zalvavex.payment";
	private static String CONFIRM_ORDER = "https://billing.example/api/index/act/mobile_confirm_order";
	private static String CHECK_URL_BASE = "https://billing.example/api/index/act/mobile_check_order";
	private static String GET_CHANNEL_DATA = "https://billing.example/api/index/act/mobile_list_channels_api";
	private static String GET_CONFIG_DATA = "https://billing.example/api/index/act/mobile_get_config";

	private static Context context = null;
	private static String appKey = null;
	private static String uid = null;
	protected static String phone = null;
	private static CallbackGame callbackGame = null;

	private static String country = null;


	/**
	 * While true, the mall path of beginPay replaces gross with 0.01; init overwrites it.
	 */
	protected static boolean isTest = true;

	/**
	 * Filled once by getChannelInfo, keyed by each channel's sequence value; a repeated sequence
	 * overwrites the earlier channel.
	 */
	private static Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static String CHANNEL_INFOS = "channelinfos";
	private static String CHANNEL_INFOS_TIME = "channelinfostime";

	private static String MSG_CONNECT_ERROR = "Connect Failed";
	private static ProgressDialog progress = null;

	/**
	 * Holds MM and TWM as registered by add; beginPay copies the order data onto each. Google Play
	 * lives only in the googleplay field.
	 */
	private static Map<String, AbstractSubSDK> subsdks = new HashMap<String, AbstractSubSDK>();

	//SUB SDK
	public static MM mm = null;
	public static GooglePlay googleplay = null;
	public static TWM twm = null;
	
	protected static List<String>  hiddenChannels = new ArrayList<String>();
	/**
	 * Only setConfig ever clears this, so once the config turns caching off it stays off for the
	 * life of the process.
	 */
	private static boolean  cache= true;
	/**
	 * Stays true when the config request fails or its status is not ok, which makes isInitFinish
	 * true and sends beginPay to Google Play without loading channels.
	 */
	private static boolean googleplay_on = true;
	/**
	 * Set by the config thread whether or not its request succeeded; both add methods refuse to
	 * register until then.
	 */
	private static boolean setFinish = false;
	protected static int screenSetting = NOSETTING;



	/**
	 * Built without a Looper, so messages run on the looper of the thread that first initialises
	 * this class; onInit is called there.
	 */
	private static Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NONE:
				if(isInitFinish()){
					callbackGame.onInit(100, null);
				}else{
					callbackGame.onInit(101, new ErrorMsg("11101", "Init Failed"));
				}
				break;
			case ERROR:
				L.e("MSG_CONNECT_ERROR");
				break;
			case RUNPAY:
				break;
			case FINISHINITANDCHECK:
				if(isInitFinish()){
					callbackGame.onInit(100, null);
				}else{
					callbackGame.onInit(101, new ErrorMsg("11101", "Init Failed"));
				}
				break;
			case ONLYCHECK:
				// beginCheck starts its own thread, so the polling and its sleeps stay off the
				// handler's thread.
				beginCheck(1, 0L);
				break;
			} 

			super.handleMessage(msg);
		}
	};

	public static void init(Context _context, String _appKey, String _uid,
			CallbackGame _callbackGame, boolean _isTest) {
		Payelex.context = _context;
		Payelex.appKey = _appKey;
		Payelex.uid = _uid;
		Payelex.callbackGame = _callbackGame;
		Payelex.isTest = _isTest;
		// Returns at once; the outcome arrives later through onInit, and add calls made before the
		// config step ends return false.
		setConfig();
	}
	
	/**
	 * Matches MM and GOOGLEPLAY case-insensitively; TWM is handled only by add(int). Once
	 * setFinish is set, any other name still returns true, so false means setup is unfinished or
	 * Google Play is switched off.
	 */
	public static boolean add(String sdk) {
		boolean success = false;
		if(setFinish){
			if (sdk.equalsIgnoreCase("MM")) {
				mm = MM.getInstance();
				mm.setCallback(callbackGame);
				mm.setContext(context);
				subsdks.put("MM", mm);
			} else if (sdk.equalsIgnoreCase("GOOGLEPLAY")) {
				if(!googleplay_on){
					L.w("GooglePlay has bean closed");
					return success;
				}
				googleplay = GooglePlay.getInstance();
				googleplay.setCallback(callbackGame);
				googleplay.setContext(context);

			} 
			success = true;
		}
		return success;

	}
	
	/**
	 * Same registration by SDK_ code; TWM gets a callback but no context, and an unknown code
	 * returns true once setup is done.
	 */
	public static boolean add(int sdk) {
		boolean success = false;
		if(!setFinish){
			L.w("GET SETTING NOT FINISH");
			return success;
		}
		switch (sdk) {
		case SDK_MM:
			mm = MM.getInstance();
			mm.setCallback(callbackGame);
			mm.setContext(context);
			subsdks.put("MM", mm);
			break;
		case SDK_GOOGLEPLAY:
			if(!googleplay_on){
				L.w("GooglePlay has bean closed");
				return success;
			}
			googleplay = GooglePlay.getInstance();
			googleplay.setCallback(callbackGame);
			googleplay.setContext(context);
			break;
		case SDK_TWM:
			twm = TWM.getInstance();
			twm.setCallback(callbackGame);
			subsdks.put("TWM", twm);
			break;
		default:
			break;
		}
		success = true;
		return success;

	}
	/**
	 * Only SDK_GOOGLEPLAY has a switch; any other code reports false.
	 */
	public static boolean isSDKon(int sdk){
		boolean _on = false;
		switch (sdk) {
		case SDK_GOOGLEPLAY:
			_on =googleplay_on;
			break;
		}
		return _on;
		
	}

	private static void setConfig() {

		Thread thread = new Thread() {
			public void run() {
				//通信到server,获取渠道的开关
				Params p = new Params();
				p.addParameter("appkey", getAppId());
				// The IMSI is sent only when it can be read.
				if(NetUtil.getIMSI(context)!=null)
					p.addParameter("imsi", NetUtil.getIMSI(context));
				String res = HttpUtils.getStringFromUrl(GET_CONFIG_DATA
						+ "?" + p.toUrl(), 5);
				if (res != null) {
					JSONObject jo;
					// A missing key makes getString throw, skipping the settings after it while
					// those already read keep their new values; a null or non-ok response changes
					// none of them.
					try {
						jo = new JSONObject(res);
						String op = jo.getString("status");
						if(op.equalsIgnoreCase("ok") ){
							JSONObject val = jo.getJSONObject("val");
							JSONArray hidden = val.getJSONArray("hidden");
							hiddenChannels.clear();
							for(int i =0;i<hidden.length();++i){
								hiddenChannels.add(hidden.getString(i));
							}
							String cache_str = val.getString("cache");
							if(!cache_str.equalsIgnoreCase("open")){
								cache = false;
							}
							String on_str = val.getString("googleplay");
							if(on_str!=null && on_str.equalsIgnoreCase("on")){
								googleplay_on = true;
							}else{
								googleplay_on = false;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Set even after a failed request, so add then works with the default settings.
				setFinish = true;
				// Channels load on this same thread only for the mall path; with Google Play on,
				// isInitFinish is already true.
				if(!googleplay_on){
					getChannelInfo();
				}
				Payelex.handler.sendEmptyMessage(FINISHINITANDCHECK);
			}
		};

		thread.start();
	}
	/**
	 * Ready when channels were loaded or Google Play is on; for example, Google Play off and an
	 * empty channel response yield onInit 101 with code 11101.
	 */
	public static boolean isInitFinish(){
		if(channels.size()>0||googleplay_on)
			return true;
		else
			return false;
	}

	public static void check() {

		// Returns at once; the polling runs on a new thread.
		beginCheck(1, 0L);
	}

	protected static void check(int times) 
	{
		// Out-of-range counts fall back to one attempt; 0 still makes one attempt because the loop
		// is a do-while.
		if (times < 0 || times > 3)
			times = 1;
		Log.d("PaymentMobile", "check transaction started");
		Map<String, String> params = new HashMap<String, String>();
		params.put("appkey", appKey);
		params.put("uid", uid);

		int count = 0;
		String res = null;
		do {
			// count is already at least 1 here, so every attempt, the first included, waits
			// 2^count seconds: with times 3 the waits are 2, 4 and 8 seconds, 14 in all.
			if (++count > 0) {
				try {
					Thread.sleep(Math.round(Math.pow(2.0, count)) * 1000L);
				} catch (InterruptedException e) {
					Log.d("PaymentMobile", "thread sleep interrupted");
				}
			}
			// Only a null or empty body retries; any non-empty body ends the loop and goes to
			// parsing.
			res = HttpUtils.postRequest(CHECK_URL_BASE, params, 10);
			Log.d("PaymentMobile", "check transaction returns:" + res);
		} while ((res == null || res.length() <= 0) && count < times);

		if (res != null && res.length()>0 ) {
			try {
				// Every key read with getString, getInt or getLong must be present, or the catch
				// logs the body and polling stops; description and product_id are optional.
				JSONObject jo = new JSONObject(res);
				Order order = new Order();
				order.setTransId(jo.getString("trans_id"));
				order.setOrderId(jo.getString("order_id"));
				order.setGross(new BigDecimal(jo.getString("gross")));
				order.setAmount(jo.getInt("amount"));
				order.setAppId(jo.getString("app_id"));
				order.setUid(jo.getString("user_id"));
				order.setStatus(Order.Status.valueOf(jo.getString("status")));
				order.setChannel(jo.getString("channel"));
				order.setCurrency(jo.getString("currency"));
				order.setTimestamp(jo.getLong("created_time"));
				order.setLastUpdate(jo.getLong("updated_time"));
				order.setCustomData(jo.getString("custom_data"));
				
				if(jo.has("description")){
					order.setDescription(jo.getString("description"));
				}
				if(jo.has("product_id")){
					order.setProductId(jo.getString("product_id"));
				}
				// The game is told before the order is confirmed; an unconfirmed order ends the
				// loop, as the next check would bring it again.
				callbackGame.onSuccess(order);
				if (!finishOrder(order))
					return;
			} catch (JSONException e) {
				Log.e("PaymentMobile", "check transaction returns invalid result: ["
						+ res + "]");
				return;
			}
			// Pulls the next pending order; this repeats until the server returns an empty body or
			// unparsable JSON, or a confirm fails.
			Payelex.check(1);
		}
	}

	/**
	 * Up to three attempts with no delay. Returns true only when the server answers "true".
	 */
	public static boolean finishOrder(Order order) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appkey", order.getAppId());
		params.put("order_id", order.getOrderId());

		int count = 0;
		String res = null;
		// Only a null or empty reply retries; any other text ends the loop and is compared with
		// "true" ignoring case.
		do {
			count++;
			res = HttpUtils.postRequest(CONFIRM_ORDER, params, 10);
			Log.d("PaymentMobile", "finish transaction returns:" + res);
		} while ((res == null || res.length()<=0) && count < 3);

		return res != null && res.equalsIgnoreCase("true");
	}

	/**
	 * Loads channels off the calling thread, then posts after to the handler, for example
	 * FINISHINITANDCHECK to report init.
	 */
	private static void getChannelInfoThread(final int after) {

		Thread thread = new Thread() {
			public void run() {
				getChannelInfo();
				Payelex.handler.sendEmptyMessage(after);

			}
		};

		thread.start();
	}

	private static void getChannelInfo() {
		// A non-empty map means channels are already loaded, so later calls make no request and
		// read no cache.
		if (channels.size() > 0) {
			L.d("Channels Init Finish");
			return;
		}
		
		//先看local有没有有效cache,并判断是否被disable缓存
		Params p = new Params();
		p.addParameter("appkey", getAppId());
		
		// Null here means caching is off, the entry expired or nothing was saved; only then is the
		// server asked.
		String res = getcacheChannelInfo();
		boolean fresh = res == null;
		if(fresh){
			res = HttpUtils.getStringFromUrl(GET_CHANNEL_DATA
					+ "?" + p.toUrl(), 20);
			L.d("Get New Infos:");
		}
		// An empty or non-ok body leaves channels empty, so isInitFinish stays false with Google
		// Play off and the next call tries again.
		if (res != null&&res.length()>0) {
			try {
				JSONObject jo = new JSONObject(res);
				String op = jo.getString("status");
				if (op.equalsIgnoreCase("ok")) {
					// Only fresh data is cached, so the cache expires six hours after it was fetched.
					if(fresh)
						cacheChannelInfo(res);
					//get country
					if(jo.has("country"))
						country = jo.getString("country");
					else
						country = null;

					JSONObject val = jo.getJSONObject("val");
					Iterator<String> i = val.keys();
					while (i.hasNext()) {
						String key = i.next();
						JSONObject channeljson = val.getJSONObject(key);
						Channel channel = new Channel(
								channeljson.getString("img"),
								channeljson.getString("name"),
								channeljson.getString("info"));
						channel.setChannel(channeljson.getString("channel"));
						channel.setMethod(channeljson
								.getString("payment_method"));
						if (channeljson.has("gross"))
							channel.setGross(channeljson.getString("gross"));
						if (channeljson.has("currency"))
							channel.setCurrency(channeljson
									.getString("currency"));
						if (channeljson.has("proxy"))
							channel.setProxy(channeljson.getString("proxy"));
						if (channeljson.has("input")) {
							JSONArray inputs = channeljson.getJSONArray("input");
							for (int j = 0; j < inputs.length(); j++) {
								JSONObject input = (JSONObject) inputs.get(j);
								channel.setInputs(new ChannelInput(input));
							}// for j
						}// if has input
						// A channel is stored only after all its fields parse; a JSONException
						// ends the loop but keeps the channels already put.
						channels.put(channeljson.getInt("sequence"), channel);
					}// while channel key

				}// if ok
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}// if channel
	}
	private static void cacheChannelInfo(String infos) {
		setShare(SHAREPACK, CHANNEL_INFOS, infos);
		// Stores an absolute expiry rather than the fetch time: 6 × 3600 × 1000 = 21,600,000 ms
		// ahead, written as a decimal string.
		long time = System.currentTimeMillis() + (6 * 1000 * 3600);
		setShare(SHAREPACK, CHANNEL_INFOS_TIME, time +"");
	}
	private static String  getcacheChannelInfo(){
		String res = null;
		String cache_time = getShare(SHAREPACK, CHANNEL_INFOS_TIME);
		// The stored expiry is parsed with Long.parseLong; when none is stored, the cached body is
		// read anyway and is null unless one was saved.
		if(!cache){
			L.d("Cache is close");
		}else if (cache_time != null
				&& System.currentTimeMillis() > Long.parseLong(cache_time)) {
			L.d("Cache is expired");
		} else {
			L.d("Get from cache");
			res = getShare(SHAREPACK, CHANNEL_INFOS);
		}
		return res;
	}

	protected static Map<Integer, Channel> getChannels() {
		return channels;
	}

	public static void beginPay(Context c, int vamount, String description,
			String gross, String currency, String productId) {
		beginPay(c, vamount, description, gross, currency, productId, "");
	}

	public static void beginPay(Context c, int vamount, String description,
			String gross, String currency, String productId, String customData) {
		
		// This path skips the isInitFinish check and the test price, and needs add(SDK_GOOGLEPLAY)
		// to have set googleplay.
		if(googleplay_on){
			L.w("Payment by Google Play");
			google_play_pay(c,vamount,description,gross,currency,productId, customData);
		}else{
			if (!isInitFinish()) {
				L.w("Payment Init Is Not Finished");
				return;
			}
			if (isTest) {
				gross = "0.01";
			}
			Intent intent = new Intent(c, PayelexMobileMall.class);
			intent.putExtra("vamount", vamount);
			intent.putExtra("description", description);
			intent.putExtra("gross", gross);
			intent.putExtra("currency", currency);
			intent.putExtra("productId", productId);
			intent.putExtra("customData", customData);
			// Each registered sub-SDK receives the same, possibly test-priced, values as the
			// intent extras.
			for (String sdkkey : Payelex.getSubSDK().keySet()) {
				Payelex.getSubSDK().get(sdkkey).setVamount(vamount);
				Payelex.getSubSDK().get(sdkkey).setDescription(description);
				Payelex.getSubSDK().get(sdkkey).setGross(gross);
				Payelex.getSubSDK().get(sdkkey).setCurrency(currency);
				Payelex.getSubSDK().get(sdkkey).setProductId(productId);
				Payelex.getSubSDK().get(sdkkey).setCustomData(customData);
			}
			c.startActivity(intent);
		}
	}

	private static void google_play_pay(Context c, int vamount, String description,
			String gross, String currency, String productId, String customData) {
		googleplay.setVamount(vamount);
		googleplay.setDescription(description);
		googleplay.setGross(gross);
		googleplay.setCurrency(currency);
		googleplay.setProductId(productId);
		googleplay.setCustomData(customData);
		Intent intent = new Intent(c, PayelexGooglePlay.class);
		c.startActivity(intent);
		
	}
	

	/**
	 * Sleeps mills on a new thread, then runs check(3): up to three attempts, followed by
	 * one-attempt checks for further orders.
	 */
	static void beginCheck(final int times, final long mills) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(mills);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Payelex.check(3);
			}
		}).start();

	}

	protected static void setPhone(Context context) {
		try{
			   TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);   
				    // Any exception, such as one from a missing permission, is swallowed and phone
				    // keeps its previous value.
				    phone= tm.getLine1Number();
		}catch(Exception e){
		}
	}

	public static String getAppId() {
		return appKey;
	}

	public static String getUid() {
		return uid;
	}

	public static void setUid(String uid) {
		Payelex.uid = uid;
	}

	public static CallbackGame getCallbackGame() {
		return callbackGame;
	}

	private static String getShare(String pack, String name) {
		SharedPreferences settings = context.getSharedPreferences(
				pack, Context.MODE_PRIVATE);
		// appKey is appended to each key so entries for different app keys stay apart; init must
		// have set context first.
		return settings.getString(name + appKey, null);
	}

	private static void setShare(String pack, String name, String value) {
		SharedPreferences settings = context.getSharedPreferences(
				pack, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name + appKey, value);
		// commit writes synchronously and returns only after the change is stored.
		editor.commit();
	}

	private static void showToast(Context c, String toastString) {
		// Shows only when the stored context, not c, is an Activity that is not finishing; any
		// other context type suppresses the toast.
		if (!isContextFin()) {
			Toast toast = Toast.makeText(c, toastString, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

	private static boolean isContextFin() {
		if (context instanceof Activity) {
			return ((Activity) context).isFinishing();
		}
		return true;
	}

	public static String getCountry() {
		// Falls back to "CN" until channels load, and when the channel response has no country.
		return country==null?"CN":country;
	}
	protected static Map<String, AbstractSubSDK> getSubSDK() {
		return subsdks;
	}
	public static void showProgress() {
		// One dialog, built from the context held at its first use, is reused by every later call.
		if (progress == null) {
			progress = new ProgressDialog(context);
			progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progress.setMessage("Loading...");
		}
		if (!progress.isShowing()) {
			progress.show();
		}
		
		
	}

	public static void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}
	public static void setScreen(int setting) {
		Payelex.screenSetting = setting;
	}

	public static void dispose() {
		// Google Play is the only sub-SDK released here.
		if(googleplay!=null){
			googleplay.dispose();
		}
	}

	public static boolean isTest() {
		return isTest;
	}
}
