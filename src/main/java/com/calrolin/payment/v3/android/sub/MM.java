/*
 * Connects the generic SDK contract to the mm.purchasesdk Purchase singleton. The app calls
 * getInstance, setContext and setCallback, then init with the app credentials, and bindPaycode
 * once per product. order looks up the paycode for the PRODUCTID attribute, starts the purchase,
 * and saves an Order snapshot in SharedPreferences keyed by "MM" plus the returned trade id. When
 * billing finishes, the listener reloads that snapshot by the returned TradeID, sets the SDK's
 * OrderId on it, and reports success or cancellation to the callback. The context and the callback
 * are static and shared by the single instance.
 */
package com.calrolin.payment.v3.android.sub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrolin.payment.v3.android.CallbackGame;
import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.payment.v3.model.Order;
import com.calrolin.android.utils.L;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MM extends AbstractSubSDK{
	private static final String APPID = "APPID";
	private static final String APPKEY = "APPKEY";
	private static CallbackGame fatherCallback = null;
	/**
	 * Maps product id to paycode; bindPaycode fills it, and order and needShow read it.
	 */
	private Map<String,String> paycodes = null;  //所有的paycodes
	private static Context context = null;
	public static Purchase purchase = null;
	private static MM me = null;
	/**
	 * close clears this when init reports ERROR_CODE_UNSUPPORT, which hides the channel from
	 * needShow for good.
	 */
	private boolean show = true;
	private Activity father = null;
	private static final int ERROR_CODE_UNSUPPORT = 111;
	
	private MM(){
		paycodes = new HashMap<String,String>();
		purchase = Purchase.getInstance();
	}
	
	public static MM getInstance(){
		if (me == null){
			me = new MM();
		}
		return me;
	}
	
	
	
	public void setCallback(CallbackGame c){
		fatherCallback = c;
	}
	
	public void setContext(Context c){
		context = c;
	}
	
	/**
	 * Runs only once. After the two attributes are set, isInit is true, so later calls are skipped
	 * even if setAppInfo or Purchase init threw. The context from setContext is passed to Purchase
	 * init, so setContext has to come first.
	 */
	public void init(String appid,String appkey){
		if (!isInit()){
			setAttribute(APPID,appid);
			setAttribute(APPKEY,appkey);
			try{
				purchase.setAppInfo(appid, appkey);
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				purchase.init(context, IAPListener);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void order(final Activity a){
		father = a;
		L.d("MM order:"+paycodes.get(getAttribute(AbstractSubSDK.PRODUCTID)));
		try{
			// The returned trade id links this call to onBillingFinish: the snapshot is saved
			// under "MM"+tradeid, and the listener rebuilds that same key from TradeID.
			String tradeid=purchase.order(father, paycodes.get(getAttribute(AbstractSubSDK.PRODUCTID)), IAPListener);
			Order o=new Order();
			// VAMOUNT and GROSS must already be set to numeric text. Otherwise a parse throws
			// after the purchase has started, and the catch skips saveOrder.
			o.setAmount(Integer.parseInt(getAttribute(AbstractSubSDK.VAMOUNT)));
			o.setAppId(Payelex.getAppId());
			o.setChannel("MM");
			o.setCurrency(getAttribute(CURRENCY));
			o.setDescription(getAttribute(DESCRIPTION));
			o.setGross(BigDecimal.valueOf(Double.parseDouble(getAttribute(GROSS))));
			o.setLastUpdate(System.currentTimeMillis());
			o.setOrderId(""+tradeid);
			o.setProductId(getAttribute(PRODUCTID));
			o.setStatus(Order.Status.ORDER_CREATED);
			o.setTimestamp(System.currentTimeMillis());
			o.setTransId("MM"+tradeid);
			o.setUid(Payelex.getUid());
			o.setCustomData(getAttribute(CUSTOM));
			saveOrder(o);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public boolean isInit() {
		return this.hasAttribute(APPID) && this.hasAttribute(APPKEY);
	}
	
	
	public void bindPaycode(String paycode,String productid){
		paycodes.put(productid,paycode);
	}

	@Override
	public boolean needShow() {
		String productid = getAttribute(PRODUCTID);
		// The channel is offered only when a product is chosen, a paycode is bound for it, and
		// init has not reported the unsupported code.
		return productid != null && paycodes.containsKey(productid) && show;
	}
	
	public void close(){
		show = false;
	}

	@Override
	public Channel getChannel() {
		Channel c = new Channel("http://images.example/payment/pay/mobile/MM.jpg","移动话费支付","移动话费支付");
		c.setChannel("MM");
		c.setMethod("MM");
		c.setSelfPay(true);
		return c;
	}
	
	
	private void saveOrder(Order o){
		// Each order gets its own entry, keyed by its transId.
		SharedPreferences settings = context.getSharedPreferences("com.zalvavex.payment.mmpayorder", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(o.getTransId(), o.toJsonStr());
		editor.commit();
	}
	
	private String getOrder(String tradeId){
		SharedPreferences settings = context.getSharedPreferences("com.zalvavex.payment.mmpayorder", Context.MODE_PRIVATE);
		return settings.getString(tradeId, null);
	}
	
	private OnPurchaseListener IAPListener = new OnPurchaseListener() { 
		 
	    @Override 
	    public void onAfterApply() { 

	    } 
	 
	    @Override
	    public void onAfterDownload() { 

	    } 
	 
	    @Override
	    public void onBeforeApply() { 

	    } 
	 
	    @Override
	    public void onBeforeDownload() { 

	    } 
	 
	    @Override
	    public void onBillingFinish(int code, HashMap info) { 
	    	// Closes the purchasing activity first, whatever the result code.
	    	father.finish();
	    	L.d("MM Order Finish:"+code);
	        // Only codes 104 and 102 count as success; every other code goes to onCancelled.
	        if (code == 104 || code == 102){
	            String orderid = (String) info.get("OrderId");
	            String transid = (String) info.get("TradeID");
	            // Reads back the snapshot saveOrder wrote. The stored orderId was the trade id,
	            // and the SDK's OrderId replaces it before the success callback.
	            String orderstr = getOrder("MM"+transid);
	            L.d("Order finish:"+orderstr);
	            Order o = Order.getByJsonStr(orderstr);
	            o.setOrderId(orderid);
	            fatherCallback.onSuccess(o);
	        }
	        else{
	        	fatherCallback.onCancelled();
	        }
	    } 
	    
	 
	    @Override
	    public void onInitFinish(int code) { 
	    	L.d("MM Init Finish:"+purchase.getReason(code));
	        // Only the unsupported code changes state; every other init result is just logged.
	        switch(code){ 
	            case ERROR_CODE_UNSUPPORT: 
	                MM.getInstance().close(); 
	                break; 
	        } 
	    } 
	 
	    @Override
	    public void onQueryFinish(int code, HashMap info) { 
	       
	    } 
	}; 

	

}
