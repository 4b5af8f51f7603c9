/*
 * Runs one payment channel through a vendor login and in-app purchase library. bind maps product
 * ids to channel item codes. order checks that mapping, builds a Base64 token, obtains LoginData
 * through TWMAuth, and starts an inAppPurchase whose callbacks, handled in InApp, step through AA,
 * billing and check phases. Server callback URLs not yet confirmed are kept in SharedPreferences
 * as one semicolon-joined string. init must run first: it supplies the Context that storage needs
 * and replays stored URLs on a background thread. The instance from getInstance shares fatheract,
 * ld and ids across the whole flow.
 */
package com.calrolin.android.pay.sub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taiwanmobile.pt.iap.inAppPurchase;
import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;
import com.twm.android.ssoutil.TWMAuthListener;
import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Params;
import com.calrolin.android.pay.PayCenter;
import com.calrolin.android.pay.PayCore;
import com.calrolin.android.utils.Base64;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.GA;
import com.calrolin.android.utils.HttpUtil;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.NetUtil;
import com.calrolin.android.utils.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

public class TWM extends AbstractSubSDK{
	private static TWM twm = null;
	
	/**
	 * Each phase's result arrives in onReturnResult. An AA result stores a callback URL and asks
	 * for billing, a billing result asks for a check, and a check result finishes the purchase.
	 */
	class InApp extends inAppPurchase{
		/**
		 * SUCCESS and HASAA share a value, but SUCCESS is compared with getRCode and HASAA with
		 * getStatus, so they never clash.
		 */
		public static final String SUCCESS = "0";
		public static final String HASAA = "0";
		public static final String HASBILLING = "2";
		public static final String CONNECTERROR = "-1";
		public static final String AATYPE = "aa";
		public static final String BILLTYPE = "billing";
		public static final String CHECKTYPE = "check";
		public InApp(){

		}
		@Override
		public void onReturnResult() {
			String type = getIAPType();
			L.v("TWM Type:"+type);
			if(AATYPE.equals(type)) {
				// The callback URL is persisted before billing starts, so if the flow stops
				// midway, the next init replays it.
				saveIap(this);
				if(!callBilling(this)){
					L.e("AATYPE ERROR:" + getRDesc());
					alert(getRDesc());
				}
			}else if(BILLTYPE.equals(type)) {
				if(!callCheck(this)){
					L.e("BILLTYPE ERROR:" + getRDesc());
					alert(getRDesc());
				}		
			}else if(CHECKTYPE.equals(type)){//確認計費結果
				finishBilling(this);
			}	
		}	
	};
	private final String CALLBACK = "http://pay.payments.example/payment/callback/custom_channel_id/twm";
	private String networktype = "1";//0:台灣大哥大3G,1:其他
	private TWMAuth twmsso = null;
	/**
	 * Holds product id to item code pairs from bind, plus the reserved "token" key written by
	 * createToken.
	 */
	private Map<String,String> ids = null;
	private Activity fatheract = null;
	private LoginData ld = null;
	private Context context = null;
	private TWM(){
		ids = new HashMap<String,String>();
	}
	
	public void init(Context ctx){
		context = ctx;
		// networktype becomes "0" only on a 3G connection whose MCC/MNC equals one of the three
		// listed values; every other case gives "1". The value is passed to getLoginData.
		if(NetUtil.is3G(ctx)){
			String mcc = NetUtil.getMCCMNC(ctx);
			if(mcc != null && (mcc.equals("46697") || mcc.equals("46699") || mcc.equals("46693"))){
				networktype = "0";
			}else{
				networktype = "1";
			}
		}else{
			networktype = "1";
		}	
		check();
	}
	
	private void check(){
		new Thread(){
			public void run(){
				// getOrders empties storage first. Any URL whose GET does not return exactly
				// "success", including one that throws and leaves res empty, is stored again for
				// the next init.
				String[] urls = getOrders();
				L.v("orders:"+urls.length);
				for(int i=0;i<urls.length;i++){
					String url = urls[i];
					String res = "";
					try {
						res = HttpUtil.getString(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					L.v("res" + res);
					if(!("success".equals(res))){
						saveOrderCallback(url);
					}
				}
				if(urls.length>0){
					PayCore.check(1000);
				}
			}
		}.start();	
		
	}
	

	public static TWM getInstance(){		
		if(twm == null){
			// Created on first call; later calls return the same object, keeping its bindings and
			// token.
			twm = new TWM();
		}
		return twm;
	}
		
	/**
	 * 開啟計費功能
	 * @param act
	 */
	public void order(Activity act){
		GA.pay_event("do_pay_order", "sdk");
		fatheract = act;
		// An unbound product stops here with an alert, before any login.
		if(!ids.containsKey(getAttribute(PRODUCTID))){
			alert("無此項目");
			return ;
		}else{			
			final String cid = ids.get(getAttribute(PRODUCTID));
			// Builds the token before login, so it reflects the product selected at this moment.
			createToken();
			if(twmsso == null){
				// Created once and reused by every later order.
				twmsso = new TWMAuth(3600);
			}
	        twmsso.getLoginData(act, new TWMAuthListener() {
                @Override
                public void onComplete(LoginData logindata) {           	
                    ld = logindata;
                    // Only retCode "0" starts the purchase query with the bound item code; any
                    // other code is only logged as a cancel.
                    if (logindata.getRetCode().equals("0")) {
                    	L.v("登录成功：" + logindata.getUid());
                    	InApp inapp = new InApp();
                    	inapp.getIAPInfo(fatheract, logindata, cid, "0", "");
                    }else{
                    	L.v("登录取消");
                    }
                }
                @Override
                public void onError(int errorCode, String errorMsg, Throwable e) {                
                    alert("登錄失敗");
                }
                @Override
                public void onLogout(int errorCode) {
            
                }
            }, networktype);   
		}
	}
	
	/**
	 * 儲存指定key的id
	 * @param id
	 * @param productid
	 */
	public void bind(String id,String productid){
		// Argument order is (item code, product id), stored as product id to item code.
		ids.put(productid, id);
	}

	public boolean isInit() {
		return (context == null)?false:true;
	}
	public boolean needShow() {
		return (ids.containsKey(getAttribute(PRODUCTID)))?true:false;
	}
	
	private boolean callBilling(InApp inapp){
		boolean result = false;
		// Returns true only when the code is SUCCESS, after requesting billing info. A connection
		// error or any other code returns false, and onReturnResult then shows getRDesc.
		if(InApp.SUCCESS.equals(inapp.getRCode())) {	//AA交易成功
			inapp.getBillingInfo(fatheract, ld, inapp.getTransId());   	
			result = true;
		} else if(InApp.CONNECTERROR.equals(inapp.getRCode())) {
		}
		return result;
	}	
	
	private boolean callCheck(InApp inapp){
		boolean result = false;
		if(InApp.SUCCESS.equals(inapp.getRCode())) {
			inapp.getCheckInfo(fatheract, inapp.getTransId());   	
			result = true;
		} else if(InApp.CONNECTERROR.equals(inapp.getRCode())) {
		}
		return result;
	}	
	
	private void saveIap(InApp inapp){
		final String token = ids.get("token");
		Params p = new Params();
		p.addParameter("appkey", PayCenter.getAppKey());
		p.addParameter("uid", PayCenter.getUid());
		p.addParameter("role", PayCenter.getRoleId());
		p.addParameter("transid", inapp.getTransId());
		p.addParameter("twmuid", ld.getUid());
		p.addParameter("data", token);
		// The sign is the MD5 of transId, twm uid and token joined with no separator;
		// finishBilling builds the same value.
		p.addParameter("sign", SecurityUtil.MD5(inapp.getTransId()+ld.getUid()+token));
		p.addParameter("custom", getAttribute(CUSTOM));
		// The URL with its query string is stored, not sent; check later delivers it by GET.
		saveOrderCallback(CALLBACK+"?"+p.toUrl());
	}
	
	private void finishBilling(InApp inapp){
		// On success, a billed status posts the callback and a status equal to HASAA requests
		// billing again, while any other status does nothing. Every non-success code, connection
		// error or not, repeats the check.
		if(InApp.SUCCESS.equals(inapp.getRCode())){
			if(InApp.HASBILLING.equals(inapp.getStatus())){
				final String token = ids.get("token");
				Params p = new Params();
				p.addParameter("appkey", PayCenter.getAppKey());
				p.addParameter("uid", PayCenter.getUid());
				p.addParameter("role", PayCenter.getRoleId());
				p.addParameter("transid", inapp.getTransId());
				p.addParameter("twmuid", ld.getUid());
				p.addParameter("data", token);
				p.addParameter("sign", SecurityUtil.MD5(inapp.getTransId()+ld.getUid()+token));
				p.addParameter("custom", getAttribute(CUSTOM));
				AsyncHttpClient client = new AsyncHttpClient();
				client.post(CALLBACK,p.getAsyncParams(), new AsyncHttpResponseHandler(){
					public void onSuccess(String content) {
						L.v("result:"+content);			
						if("success".equals(content)){
							// Only a "success" body triggers PayCore.check; failures are ignored,
							// and the URL stored by saveIap stays queued for replay.
							PayCore.check(1000);
						}
					}
					public void onFailure(Throwable error,String content) {
					}
				});
				// Shown right away without waiting for the POST; OK finishes the ordering
				// Activity.
				alert("支付完畢", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fatheract.finish();
					}					
				});	
			}else if(InApp.HASAA.equals(inapp.getStatus())){
				callBilling(inapp);
			}
		}else if(InApp.CONNECTERROR.equals(inapp.getRCode())){
			callCheck(inapp);
		}else{
			callCheck(inapp);
		}
	}
	
	private void alert(String msg){
		// Uses fatheract, so it only works once order has set it.
		new AlertDialog.Builder(fatheract).setMessage(msg).setPositiveButton(ClassUtil.getResourceString(fatheract, "user_ok"), null).show();
	}
	
	private void alert(String msg,DialogInterface.OnClickListener click){
		new AlertDialog.Builder(fatheract).setMessage(msg).setPositiveButton(ClassUtil.getResourceString(fatheract, "user_ok"), click).show();
	}

	private void createToken() {
		String productid = getAttribute(PRODUCTID);
		String iapcode = ids.get(productid);
		// For product "p1" bound to "c9", the token is the Base64 of "p1;c9".
		String base = productid+";"+iapcode;
		String token = Base64.encode(base.getBytes());
		ids.put("token",token);
	}

	private void saveOrderCallback(String url){
		String orders = getShare();
		// The first URL is stored alone and later ones are appended after ";", e.g. "u1" then
		// "u1;u2".
		if(Cutil.checkNull(orders)){
			orders = url;
		}else{
			orders += ";"+url;
		}
		setShare(orders);
	}
	
	/**
	 * Pops the first entry: "u1;u2;u3" returns u1 and leaves "u2;u3"; a single entry leaves an
	 * empty string.
	 */
	private String getOrderCallback(){
		String orders = getShare();
		if(Cutil.checkNull(orders)){
			return null;
		}else{
			String neworders = "";
			String[] os = orders.split(";");
			for(int i=1;i<os.length;i++){
				if(i == 1){
					neworders = os[i];
				}else{
					neworders += ";"+os[i];
				}	
			}
			setShare(neworders);
			return os[0];
		}
	}
	
	private String[] getOrders(){
		String orders = getShare();
		String[] ss = null;
		if(Cutil.checkNull(orders)){
			ss = new String[0];
		}else{
			ss = orders.split(";");
			// Reading all entries also clears storage, so each stored URL is handed out once per
			// call.
			setShare("");
		}
		return ss;
	}
	
	private int countOrderCallback(){
		int i = 0;
		String orders = getShare();
		if(Cutil.checkNull(orders)){
			i=0;
		}else{
			String[] os = orders.split(";");
			i = os.length;
		}
		return i;
	}
	
	private String getShare(){
		SharedPreferences settings = context.getSharedPreferences("com.zalvavex.payment.twm", Context.MODE_PRIVATE);
		// Returns null until something has been written; context must already be set by init.
		return settings.getString("twmsave", null); 
	}
	
	private void setShare(String value){
		SharedPreferences settings = context.getSharedPreferences("com.zalvavex.payment.twm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("twmsave", value);
		// commit writes synchronously before returning, so the next getShare sees the new value.
		editor.commit();
	}

	@Override
	public Channels getChannels() {
		Channels channel = new Channels("台灣大哥大","http://payment.images.example/payment/pay/mobile/v2/twm2.png","與你生活在一起","self","twm");
		channel.setSelfPay(true);
		return channel;
	}
	
}
