/*
 * Runs a purchase through TWMAuth login and an inAppPurchase subclass, then reports completion to
 * a server callback. order maps the PRODUCTID attribute to an IAP id bound with bind, builds a
 * token, logs the user in and calls getIAPInfo. InApp.onReturnResult then chains the SDK requests
 * by result type. When a bill completes, a background thread posts a signed notice to CALLBACK.
 * Failed posts are queued in SharedPreferences as a semicolon-separated list of URLs, which init
 * replays through check. init must run before order or any queue access, because it sets the
 * context.
 */
package com.calrolin.payment.v3.android.sub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.taiwanmobile.pt.iap.inAppPurchase;
import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;
import com.twm.android.ssoutil.TWMAuthListener;
import com.calrolin.payment.v3.android.CallbackGame;
import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.android.utils.Base64;
import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.NetUtil;
import com.calrolin.android.model.Params;
import com.calrolin.android.utils.SecurityUtil;

import java.util.HashMap;
import java.util.Map;

public class TWM extends AbstractSubSDK{
	private final String CALLBACK = "http://pay.example/payment/callback/custom_channel_id/twm";
	private static TWM twm = null;
	/**
	 * Passed to getLoginData. init sets "0" only on 3G with the MCC/MNC equal to one of the three
	 * listed values; every other case gives "1".
	 */
	private String networktype = "1";
	private TWMAuth twmsso = null;
	private Context context = null;
	/**
	 * Maps product id to IAP id, and also holds the current token under the key "token", which
	 * createToken overwrites on each order.
	 */
	private Map<String,String> ids = null;
	private Activity fatheract = null;
	/**
	 * Login data from the latest order; billing and finishBilling read the TWM uid from it.
	 */
	private LoginData ld = null;
	private CallbackGame fatherCallback = null;
	private TWM(){
		ids = new HashMap<String,String>();
	}
	
	public void setCallback(CallbackGame c){
		fatherCallback = c;
	}
	
	public void init(Context c){
		context = c;
		if (NetUtil.is3G(c)){
			String mcc = NetUtil.getMCCMNC(c);
			if (mcc != null){
				if (mcc.equals("46697") || mcc.equals("46699") || mcc.equals("46693")){
					networktype = "0";
				}
				else{
					networktype = "1";
				}
			}else{
				networktype = "1";
			}
		}
		else{
			networktype = "1";
		}
		check();
	}
	
	/**
	 * 检查回调的信息
	 */
	private void check(){
		// Replays the queue on a background thread with a 10 second timeout per URL. getOrders
		// empties the queue first, so only URLs not answered "success" are appended again.
		// Payelex.check runs whenever at least one URL was replayed, whatever the outcome.
		new Thread(){
			public void run(){
				String[] urls = getOrders();
				L.d("orders:"+urls.length);
				for (int i=0;i<urls.length;i++){
					String url = urls[i];
					String res = HttpUtils.getStringFromUrl(url,10);
					L.d("res"+res);
					if (!"success".equals(res)){
						saveOrderCallback(url);
					}
				}
				if (urls.length > 0){
					Payelex.check();
				}
			}
		}.start();
		
		
	}
	
	public static TWM getInstance(){
		if (twm == null){
			twm = new TWM();
		}
		return twm;
	}
	
	
	@Override
	public void order(final Activity a) {
		this.fatheract = a;
		// An unbound product only shows an alert; no login or purchase starts.
		if (!ids.containsKey(getAttribute(PRODUCTID))){
			alert("無此項目");
		}
		else{
			final String cid = ids.get(getAttribute(PRODUCTID));
			// Builds the token before login. For example, product "p1" bound to "c9" gives the
			// Base64 of "p1;c9", stored under "token".
			createToken();
            if (twmsso == null) {
            	twmsso = new TWMAuth(3600);
            }
            twmsso.getLoginData(a, new TWMAuthListener(){

				@Override
				public void onComplete(LoginData data) {
					ld = data;
		    		// Only return code "0" starts the IAP flow; any other code is just logged.
		    		if (data.getRetCode().equals("0")) {
		    			L.d("登录成功："+data.getUid());
		    			//GetIntoTheGame 取之前先註冊一個InAppPurchase物件
		    			InApp inapp = new InApp();
		    			inapp.getIAPInfo(fatheract, data,cid,"0","");
		    		}
		    		else{
		    			L.d("登录取消");
		    		}
				}

				@Override
				public void onError(int errorCode, String message, Throwable cause) {
					alert("登錄失敗");
				}

				@Override
				public void onLogout(int errorCode) {
				}
            }, networktype);
		}
	}
	
	
	
	public void bind(String id,String productid){
		ids.put(productid, id);
	}

	@Override
	public boolean isInit() {
		return this.context!=null;
	}

	@Override
	public boolean needShow() {
		return ids.containsKey(getAttribute(PRODUCTID));
	}

	@Override
	public Channel getChannel() {
		Channel c = new Channel("http://images.example/payment/pay/mobile/twm.png","台灣大哥大","與你生活在一起");
		c.setChannel("TWM");
		c.setMethod("TWM");
		c.setSelfPay(true);
		return c;
	}
	
	
	class InApp extends inAppPurchase{
	    public static final String SUCCESS = "0";
	    public static final String CONNECTERROR = "-1";
	    public static final String HASAA = "0";
	    public static final String HASBILLING = "2";
	    public static final String AATYPE = "aa";
	    public static final String BILLTYPE = "billing";
	    public static final String CHECKTYPE = "check";

	    @Override
	    public void onReturnResult() {
	        // Every SDK response comes back here. An "aa" result issues getBillingInfo, a
	        // "billing" result issues getCheckInfo, and a "check" result goes to finishBilling, so
	        // each stage starts the next one.
	        String type = getIAPType();
	       	L.d("TWM Type:"+type);
	        //AccountAuthorized
	        if (AATYPE.equals(type)){ 
				if (!callBilling(this)){
					L.e("AATYPE ERROR:"+this.getRDesc());
					alert(this.getRDesc());
				}
	        }
	        //billBack
	        else if (BILLTYPE.equals(type)){
				if (!callCheck(this)){
					L.e("BILLTYPE ERROR:"+this.getRDesc());
					alert(this.getRDesc());
				}
	        }
	        //createMobileBill
	        else if (CHECKTYPE.equals(type)){
	        	finishBilling(this);
	        }
	    }
	    
	}
	
	/**
	 * Returns true only when RCode is SUCCESS and the billing request has been sent. CONNECTERROR
	 * and other codes return false, and the caller then shows RDesc.
	 */
	private boolean callBilling(InApp inapp){
		boolean result = false;
		if (InApp.SUCCESS.equals(inapp.getRCode())){
        	//呼叫01.Check IAP後, 再呼叫billing(含是否有AA帳號,以及該IAP購買時未完成之交易)
        	inapp.getBillingInfo(fatheract, ld,inapp.getTransId());
        	result = true;
        }
        else if(InApp.CONNECTERROR.equals(inapp.getRCode())){
        }
		return result;
	}
	
	private boolean callCheck(InApp inapp){
		boolean result = false;
        if (InApp.SUCCESS.equals(inapp.getRCode())){
        	inapp.getCheckInfo(fatheract,inapp.getTransId());
        	result = true;
        }
        else if(InApp.CONNECTERROR.equals(inapp.getRCode())){
       }
        return result;
	}
	
	/**
	 * On SUCCESS with status HASBILLING, the payment is completed. On SUCCESS with HASAA, billing
	 * is asked again. On SUCCESS with any other status, nothing happens. Any non-success code,
	 * including CONNECTERROR, re-issues getCheckInfo.
	 */
	private void finishBilling(final InApp inapp){
       	if (InApp.SUCCESS.equals(inapp.getRCode())){
    		if (InApp.HASBILLING.equals(inapp.getStatus())){
    			new Thread(){
    				public void run(){
    					// The token createToken stored for the current order.
    					String token = ids.get("token");
    					//发送通知结束支付
    					Params p = new Params();
        		    	p.addParameter("appkey", Payelex.getAppId());
        		    	p.addParameter("uid", Payelex.getUid());
        		    	p.addParameter("transid", inapp.getTransId());
        		    	p.addParameter("twmuid", ld.getUid());
        		    	p.addParameter("data", token);
        		    	// The signature is the MD5 of transid, TWM uid and token joined in that
        		    	// order with no separator.
        		    	p.addParameter("sign",SecurityUtil.MD5(inapp.getTransId()+ld.getUid()+token));
        		    	p.addParameter("custom",getAttribute(AbstractSubSDK.CUSTOM));
        		    	String result = HttpUtils.postRequest(CALLBACK, p.getMap(), 20);
        		    	L.d("result:"+result);
        		    	// On any reply other than "success", CALLBACK plus the encoded parameters
        		    	// is queued for check to replay at the next init.
        		    	if ("success".equals(result)){
        		    		Payelex.check();
        		    	}
        		    	else{
        		    		saveOrderCallback(CALLBACK+"?"+p.toUrl());
        		    	}
    				}
    			}.start();
    			// Shown without waiting for the post; dismissing it finishes the purchasing
    			// activity.
    			alert("支付完畢",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fatheract.finish();
					}
    			});
    			
    		}
    		else if (InApp.HASAA.equals(inapp.getStatus())){
				callBilling(inapp);
    		}
		}
        else if(InApp.CONNECTERROR.equals(inapp.getRCode())){
			callCheck(inapp);
        }
        else{
        	callCheck(inapp);
        }
	}
	
	
	
	private void alert(String msg){
		new AlertDialog.Builder(fatheract)  
		.setMessage(msg)  
		.setPositiveButton(ClassUtil.getResourceString(fatheract, "user_ok"), null)  
		.show();
	}
	
	private void alert(String msg,DialogInterface.OnClickListener click){
		new AlertDialog.Builder(fatheract)  
		.setMessage(msg)  
		.setPositiveButton(ClassUtil.getResourceString(fatheract, "user_ok"), click)  
		.show();
	}
	
	private void createToken(){
		String productid = getAttribute(PRODUCTID);
		String iapcode = ids.get(productid);
		String base = productid+";"+iapcode;
		String token = Base64.encode(base.getBytes());
		ids.put("token", token);
	}
	
	/**
	 * Appends with ";", e.g. queue "u1" plus "u2" becomes "u1;u2"; an empty or null queue just
	 * becomes the URL.
	 */
	private void saveOrderCallback(String url){
		String orders = getShare();
		if (Cutil.checkNull(new String[]{orders})){
			orders = url;
		}
		else{
			orders += ";"+url;
		}
		setShare(orders);
	}
	
	/**
	 * Pops the first entry: "u1;u2;u3" returns "u1" and stores "u2;u3", and a single entry leaves
	 * "".
	 */
	private String getOrderCallback(){
		String orders = getShare();
		if (Cutil.checkNull(new String[]{orders})){
			return null;
		}
		else{
			String[] os = orders.split(";");
			String neworders = "";
			for (int i=1;i<os.length;i++){
				if (i==1){
					neworders = os[i];
				}
				else{
					neworders += ";"+os[i];
				}
			}
			setShare(neworders);
			return os[0];
		}
	}
	
	/**
	 * Hands back the whole queue and clears it in one step, so an entry survives only if the
	 * caller saves it again.
	 */
	private String[] getOrders(){
		String orders = getShare();
		if (Cutil.checkNull(new String[]{orders})){
			return new String[0];
		}
		else{
			String[] os = orders.split(";");
			setShare("");
			return os;
		}
	}
	
	private int countOrderCallback(){
		String orders = getShare();
		if (Cutil.checkNull(new String[]{orders})){
			return 0;
		}
		else{
			String[] os = orders.split(";");
			return os.length;
		}
	}
	
	/**
	 * All queue access goes through this one preferences key, and it needs the context that init
	 * sets.
	 */
	private String getShare(){
		String pack = "com.zalvavex.payment.twm";
		String name = "twmsave";
		SharedPreferences settings = context.getSharedPreferences(pack, Context.MODE_PRIVATE);
		return settings.getString(name, null);
	}
	
	private void setShare(String value){
		String pack = "com.zalvavex.payment.twm";
		String name = "twmsave";
		SharedPreferences settings = context.getSharedPreferences(pack, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	

	
	
}
