/*
 * Public entry point the game calls into. init stores the context, app key and callback, works out
 * the user id, starts PayCenter's initialization and, when a uid is known, its pending-order
 * check. beginPay and show pass work on to PayCenter only after checking that the context,
 * callback, key and uid are all set; otherwise they report a parameter error through the callback.
 * add registers the TWM or Google Play sub-SDK with PayCenter and is called from
 * PayCenter.initSdk, which also reads the stored context back through getContext, so init must run
 * first.
 */
package com.calrolin.android.pay;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.calrolin.android.MsgCenter;
import com.calrolin.android.Settings;
import com.calrolin.android.model.AppConfig;
import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Order;
import com.calrolin.android.pay.sub.GooglePlay;
import com.calrolin.android.pay.sub.TWM;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.GA;
import com.calrolin.android.utils.L;

import java.util.ArrayList;
import java.util.List;

public class PayCore {

	
	/**
	 * Service codes accepted by add().
	 */
	public static final int SDK_GOOGLEPLAY = 21;
	public static final int SDK_TWM = 31;
	
	private static ArrayList<Channels> channels = new ArrayList<Channels>();
	
	protected static List<String> hiddenChannels = new ArrayList<String>();
	
	public static GooglePlay googleplay = null;    
	public static TWM twm = null;
	/**
	 * Names under which add() registers the sub-SDKs in PayCenter.
	 */
	public static String GOOGLE_PLAY = "googleplay";
	public static String T_W_M = "twm";
    /**
     * The device line number, or "" when the telephony service reports none. getPayHtml sends it
     * with each web payment.
     */
    public static String phone = "";
	
	private static Context fcontext = null;
	private static PayCallback fcallback = null;
	private static String appkey = null;
	private static String uid = null;
	private static String country = null;
	

	
	/**
	 * The uid comes from Settings.getCommonUid() when that is set, otherwise from the logged-in
	 * user, otherwise it stays null. A null uid skips the pending-order check and makes payments
	 * fail until setUid is called.
	 */
	public static void init(final Context context, String appid, PayCallback pc) {
		fcontext = context;
		fcallback = pc;
		appkey = appid;
		if (Settings.getCommonUid() != null) {
			uid = Settings.getCommonUid();
			PayCenter.setUid(uid);
		} else if (UserCore.isLogin()) {
			uid = UserCore.getLoginUser().getUid();
			PayCenter.setUid(uid);
		} else {
			uid = null;
		}
		setPhone(context);
		PayCenter.init(appkey, fcallback);
		if (!Cutil.checkNull(uid)) {
			PayCenter.check();
		}
		GA.init(context);
	}
	
	
	/**
	 * 根据我们的支付方式Id来配置SDK
	 * 
	 * 若AppConfig中此SDK被禁用，则返回false
	 * 
	 * @param service
	 */
	public static boolean add(int service){
		// SDK_TWM always registers TWM. SDK_GOOGLEPLAY registers Google Play only when the config
		// says it is open, and returns false otherwise. Any other code does nothing and still
		// returns true.
		switch (service) {
		case SDK_TWM:
			twm = TWM.getInstance();
			PayCenter.putSubSdk(T_W_M, twm);
			break;
		case SDK_GOOGLEPLAY:
			if (PayCenter.getPayConfig() != null && PayCenter.getPayConfig().isGooglePlayOpen()) {
				googleplay = GooglePlay.getInstance();
				googleplay.setContext(fcontext);
				PayCenter.putSubSdk(GOOGLE_PLAY, googleplay);
			} else {
				L.i("GooglePlay has bean closed");
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	public static String getAppId(){
		return appkey;
	}
	
	public static String getUid(){
		return uid;
	}
	
	private static void setPhone(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phone = (phoneMgr.getLine1Number() == null) ? "" : phoneMgr.getLine1Number();
	}

	/**
	 * 延迟time毫秒后在后台线程检查未完成的订单
	 */
	public static void check(final long time) {
		// Sleeps on a new thread, then checks server orders and, once Google Play has been added,
		// Google Play orders. An interrupted sleep still goes on to the checks.
		new Thread() {
			public void run() {
				try {
					sleep(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				PayCenter.check();
				if (!Cutil.checkNull(googleplay)) {
					googleplay.check();
				}
			};
		}.start();
	}
	
	/**
	 * 入口，简单的入口
	 * 
	 * @param mainActivity 游戏主Activity
	 * @param amount 付费数量
	 * @param description 描述
	 * @param gross 价钱
	 * @param currency 货币符号
	 * @param productId 道具ID,Google Play Product ID
	 * @param customData 扩展字段
	 * 
	 */
	public static void beginPay(Activity mainActivity, int amount
			,String description, String gross, String currency, String productId, String customData){
		// The amount becomes a string, so 100 becomes "100".
		Order order = new Order(amount + "", gross, currency, productId, description, customData);
		beginPay(mainActivity, order);
	}
	
	/**
	 * 判断用户登录信息是否齐全，提供支付服务必须具备
	 * 
	 * 1.PayCore.init方法正常初始化，uid
	 */
	private static boolean canPay(){
		// Only true when Cutil.checkNull reports none of the context, callback, app key and uid as
		// missing.
		return !Cutil.checkNull(fcontext, fcallback, appkey, uid);
	}
	
	/**
	 * 入口，自定义充值等级折扣等
	 * 
	 * @param context 启动支付界面的Context
	 * @param order Order对象
	 */
	public static void beginPay(Context context, Order order){
		// Copies uid into PayCenter before ordering so PayCenter uses this class's current uid.
		// When the callback itself is missing, a rejected payment is reported nowhere.
		if (canPay()) {
			PayCenter.setUid(uid);
			PayCenter.order(context, order);
		} else if (fcallback != null) {
			fcallback.onFailed(MsgCenter.createParamErrorMsg());
		}
	}
	
	
	public static AppConfig getConfig(){
		return PayCenter.getPayConfig();
	}
	
	public static boolean isInitFinish(){
		return PayCenter.isInitFinish();
	}

	public static String getCountry() {
		// Falls back to "CN" whenever country is null.
		return country == null ? "CN" : country;
	}

	protected static ArrayList<Channels> getChannels(){
		return channels;
	}

	/**
	 * Updates this class and PayCenter together so both send the same uid.
	 */
	public static void setUid(String id){
		uid = id;
		PayCenter.setUid(uid);
	}
	
	public static void setRoleId(String roleid){
		PayCenter.setRoleId(roleid);
	}
	
	protected static Context getContext(){
		return fcontext;
	}
	
	public static void dispose() {
		if (googleplay != null) {
			googleplay.dispose();
		}
	}
	
	
	/**
	 * Opens the package list only when the config enables packages and canPay passes. Otherwise it
	 * reports a parameter error, or code 105 when packages are off.
	 */
	public static void show(){
		if (PayCenter.getPayConfig() != null 
				&& PayCenter.getPayConfig().isShowPackages()) {
			if (canPay()) {
				PayCenter.setUid(uid);
				PayCenter.showPackages(fcontext);
			} else if (fcallback != null) {
				fcallback.onFailed(MsgCenter.createParamErrorMsg());
			}
		} else {
			PayCenter.orderFailed(new Msg(105, "Not Init"));
		}
	}
	
	public static void show(String userid){
		setUid(userid);
		show();
	}

	
	/**
	 * The game supplies this to init. onInitFinish receives the success or failure Msg that ends
	 * the init chain, and the other methods report the outcome of a payment.
	 */
	public static interface PayCallback{

		public void onInitFinish(Msg msg);
		
		/**
		 * Callback By SDK
		 * @param order Result Order
		 */
		public void onComplete(Order order);
		
		/**
		 * Callback By SDK
		 */
		public void onCancel();
		
		/**
		 * Callback By Error
		 * @param msg
		 */
		public void onFailed(Msg msg);
		
	}
}
