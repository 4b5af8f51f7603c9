/*
 * Lists the payment channels for the order passed in the launching intent and routes the user's
 * pick to one of three paths: the channel's own activity, a sub-SDK's order call, or pay HTML
 * shown in a WebView with JavaScript bridges. onCreate rejects forbidden orders before any layout
 * is built. initView wires the back button and currency picker, requests converted amounts into
 * grossMap, and builds the list once. refreshListView rebuilds the list from getData after every
 * currency change. The flags needCheck, needClear and cardOrderCancel are set during the flow and
 * read later, in onStop and onBackPressed.
 */
package com.calrolin.android.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.MsgCenter;
import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Currency;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Order;
import com.calrolin.android.model.Params;
import com.calrolin.android.model.PaymentMethod;
import com.calrolin.android.pay.CurrencySelect.SelectCallback;
import com.calrolin.android.pay.InputView.OkClick;
import com.calrolin.android.pay.sub.AbstractSubSDK;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.GA;
import com.calrolin.android.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayCoreMobileActivity extends Activity {
	private Activity context;
	private Order order;
	private LinearLayout mainView;
	/**
	 * Reset to false on every list refresh; when true, onStop calls clear on every sub-SDK.
	 */
	private boolean needClear = false;
	private ProgressDialog progress;
	private boolean needCheck;
	WebView webView;
	/**
	 * Starts true, so a back press reports a cancellation; onPageFinished sets it false once a
	 * result page has loaded, after which backing out no longer cancels the order.
	 */
	boolean cardOrderCancel = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);

		context = this;
		progress = new ProgressDialog(this);
		progress.requestWindowFeature( Window.FEATURE_NO_TITLE);
		progress.setMessage("Loading...");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent=this.getIntent();
		 // The launching intent must carry an Order extra under the key "order"; every later step
		 // reads this field.
		 order=(Order)intent.getExtras().getSerializable("order");
		// A forbidden order is reported as failed with code 403 and the activity finishes before
		// any layout is inflated, so initView never runs.
		if(order.forbidPay()){
			PayCenter.orderFailed(new Msg(403,"This Order Can not be purchase"));
			this.finish();
			return;
		}

		 
		mainView = (LinearLayout) LayoutInflater.from(this).inflate(
				ClassUtil.getLayout(this, "mobilev2_337_pay_listchannels"), null);
		this.setContentView(mainView);
		GA.pay_event("view_pay_list", "nopackages");
		 
		initView();
	}

	/**
	 * Hold the channel and method chosen by the latest list click, and are copied into the order
	 * before the pay HTML is built.
	 */
	String channel =null;
	String method=null;
	/**
	 * Maps a currency name to its converted gross string; it stays empty until the changeCurrency
	 * response arrives.
	 */
	private HashMap<String, String> grossMap=new HashMap<String, String>();
	LinearLayout ll=null;
	private void initView() {
		ImageButton  back = (ImageButton)this.findViewById(ClassUtil.getID(context, "mobilev2_337_back"));
		back.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick(View v) {
				PayCenter.orderCancel();
				finish();
					
			}
			
		});
		TextView mount=(TextView)this.findViewById(ClassUtil.getID(context, "mobilev2_337_pay_mount"));
		if(mount!=null)mount.setText(order.getGross());
		LinearLayout currencySelecter=(LinearLayout)findViewById(ClassUtil.getID(context, "mobilev2_337_currency_select"));
		final TextView currencySelecterContent=(TextView)this.findViewById(ClassUtil.getID(context, "mobilev2_337_currency_select_text"));
		currencySelecterContent.setText(order.getCurrency());
		if (currencySelecter != null) {
			// The picker stays unclickable until the conversion response has filled grossMap, so
			// the user cannot choose a currency that has no known amount.
			currencySelecter.setClickable(false);
			currencySelecter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GA.pay_event("do_pay_changecurrency", "nopackages");
					CurrencySelect.show(context,new SelectCallback(){

						@Override
						public void onSelect(Currency c) {
							final String currency=c.getName();
							// A picked currency that has no entry in grossMap is ignored, and the
							// order keeps its old currency and gross.
							if(grossMap.containsKey(currency)){
								currencySelecterContent.setText(currency);
								mount.setText(grossMap.get(currency));
								order.setCurrency(currency);
								order.setGross(grossMap.get(currency));
								// The list is rebuilt because getData filters channels by the
								// order's currency.
								refreshListView();
							}
						}

					});
				}
			});
		}
		PayCenter.changeCurrency(order.getGross(), order.getCurrency(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject jo=new JSONObject(content);
					// Only an "ok" status enables the picker; for example, a val.currency entry
					// {"currency":"USD","gross":"1.99"} stores USD→1.99. Any other status, or a
					// JSON error, leaves the picker disabled.
					if(jo.getString("status").equals("ok")){
						JSONArray currency=jo.getJSONObject("val").getJSONArray("currency");
						for(int i = 0; i< currency.length();i++ ){
							JSONObject result=currency.getJSONObject(i);
							grossMap.put(result.getString("currency"),result.getString("gross"));
						}
						currencySelecter.setClickable(true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Runs without waiting for the conversion, so the list first shows channels for the
		// original currency.
		refreshListView();
	}



	@Override
	public void onBackPressed() {
		 if(cardOrderCancel)PayCenter.orderCancel();
		finish();
	}

	private void refreshListView() {
		TextView des = (TextView)this.findViewById(ClassUtil.getID(context, "mobilev2_337_des"));
		if(des!=null)des.setText(order.getDescription());
		ListView lv = (ListView)this.findViewById(ClassUtil.getID(context, "mobilev2_337_pay_listview"));
		List<Channels> data = this.getData();
		this.needClear = false;
		// An empty list is reported as a network error, but the activity stays open.
		if(data.size()==0){
			PayCenter.orderFailed(MsgCenter.createNetErrorMsg());
		}else{
			// When the only channel pays through its own SDK, its order call starts at once on a
			// new thread with its own Looper; loop() then keeps that thread alive. The list is
			// still populated below.
			if(data.size() == 1 ){
				final Channels c  = data.get(0);
				if (c.isSelfPay()){
					new Thread(){
						@Override
						public void run() {
					        android.os.Looper.prepare();
					        PayCenter.getSubSdks().get(c.getChannel()).order(context);
					        android.os.Looper.loop();
						}
					}.start();
				}
			}
			lv.setAdapter(new PayAdapter(this, data, lv));
			lv.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,		int position, long id) {
	
						Channels chan = (Channels) parent.getItemAtPosition(position);
						channel = chan.getChannel();
						if(chan.getDstActivity()!=null){
							Intent intent = new Intent(context,
									chan.getDstActivity());
							context.startActivity(intent);
						}else {
							GA.pay_event("do_pay_channel",channel);
							// For a self channel, the channel name also serves as the payment
							// method.
							if (chan.isSelf())  method = channel;
							if (chan.isSelfPay() == false) {
								final List<PaymentMethod> methods = chan.getMethods();
								boolean needShow = true;
								List<PaymentMethod> mes = new ArrayList<PaymentMethod>();
								for(PaymentMethod  meth : methods){
									if( meth.needShow(order)){
										mes.add(meth);
									}
								}
								// Decides whether an input form is needed: self channels never get
								// one. Exactly one visible method with no inputs skips the form
								// and uses that method directly. For example, two visible methods,
								// or one method with inputs, keep needShow true.
								if(chan.isSelf()){
									needShow = false;
								}else
								if(mes.size() != 1  || mes.get(0).getInputs().size() > 0 ){
	
								}else{
									needShow = false;
									method = mes.get(0).getMethod();
								}
	
								// The form is built from the first entry of the unfiltered method
								// list.
								if (chan.isSelf() == false && methods.size() > 0 && needShow) {
									View v = InputView.createView(PayCoreMobileActivity.this, chan,
											methods.get(0));
									// The form replaces the channel list. Its OK callback sets the
									// channel and method from the form and loads the pay HTML
									// built with the entered Params.
									PayCoreMobileActivity.this.setContentView(v);
									final InputView.OkClick  oc=new OkClick() {
	
										@Override
										public void onClick(final String channel,final String paymentMethod, final Params p) {
											
											order.setChannel(channel);
											order.setPaymentMethod(paymentMethod);
											
											PayCoreMobileActivity.this.setWebview(PayCenter.getPayHtml(order,p));
										}
									};
									  InputView.setOkClick(oc);
									// Returning here keeps the direct pay path below from running
									// while the form is on screen.
									return;
								}
								order.setChannel(channel);
								order.setPaymentMethod(method);
								PayCoreMobileActivity.this.setWebview(PayCenter.getPayHtml(order));
							} else {// 自己处理其他充值
								// The sub-SDK handles this payment, so needCheck is cleared and
								// onStop will not call PayCore.check.
								needCheck = false;
								PayCenter.getSubSdks().get(chan.getChannel()).order(
										PayCoreMobileActivity.this.context);
							}
						}
				}
			});
		}
	}

	/**
	 * Builds a WebView that fills its parent and loads the given HTML string. It registers two
	 * bridges, named "android" and "mokredit", and makes a new LinearLayout holding the WebView
	 * the content view. ll is kept so onDestroy can detach it.
	 */
	private void setWebview(String load) {
		
		webView = new WebView(this);
		LayoutParams lparams=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		webView.setLayoutParams(lparams);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
	 	webView.setWebViewClient(new WebViewClient () {

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	// The progress dialog is shown at each page start and hidden on finish or error,
	        	// so redirects show it again.
	        	if(progress!=null ){
	        		progress.show();
	        	}
	        	needCheck =false;
	            super.onPageStarted(view, url, favicon);
	        }

	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	if(progress!=null ){
	        		progress.hide();
	        	}
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	if(progress!=null ){
	        		progress.hide();
	        	}
	            if(url.startsWith("http://")&&url.contains("paysite.example")&&url.contains("status")){
	            	cardOrderCancel=false;
	            }
	            super.onPageFinished(view, url);
	        }
	    });
		// The HTML is loaded as data, so it has no base URL.
		webView.loadData(load, "text/html", "utf-8");
		webView.addJavascriptInterface(new AndroidBridge(), "android");
		webView.addJavascriptInterface(new MokreditJS(), "mokredit");
		webView.requestFocus();
		ll=new LinearLayout(this);
		LayoutParams lparams2=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		ll.setLayoutParams(lparams2);
	    ll.addView(webView);
		this.setContentView(ll);
	}



	/**
	 * Builds the list in three passes. Server channels are added only when the pay config shows
	 * all, the channel's currency is null or matches the order, and the channel is not hidden.
	 * Sub-SDK channels follow, then the PC channel when canPayByPC allows it. For example, with
	 * showAll false, only a visible "googleplay" SDK entry and possibly the PC entry remain.
	 */
	private List<Channels> getData() {

		L.v(order.getGross() + "" + order.getCurrency());

		ArrayList<Channels> channelsList = PayCenter.getChannels();
		List<Channels> list = new ArrayList<Channels>();
		for(Channels chan : channelsList) {

			if((PayCenter.getPayConfig() != null && PayCenter.getPayConfig().isShowAll()) 
					&& chan != null && ( chan.getCurrency() == null  || chan.getCurrency().equals(order.getCurrency()))) {
			if (PayCenter.getPayConfig().isChannelHidden(chan.getChannel())){
				L.v("channel hidden:"+chan.getChannel());
				continue;
			}
			
				List<PaymentMethod> methods = chan.getMethods();
				// A channel is dropped only when its single method is hidden for this order; a
				// channel with several methods stays even if none of them would show.
				if(methods.size() == 1 &&  methods.get(0) != null && methods.get(0).needShow(order)== false ) continue;
				list.add(chan);
			}
		}
		Map<String,AbstractSubSDK> sdks = PayCenter.getSubSdks();
		for(String sdkkey : sdks.keySet()) {
			// Unless all channels are shown, only googleplay is listed
			if (!PayCenter.getPayConfig().isShowAll() && !sdkkey.equals("googleplay"))continue;
			if (PayCenter.getPayConfig().isChannelHidden(sdkkey)){
				L.v("channel hidden:"+sdkkey);
				continue;
			}
			if(sdks.get(sdkkey).needShow()){
				list.add(sdks.get(sdkkey).getChannels());
			}
		}

		if(PayCenter.getPayConfig().canPayByPC()){
			list.add(PayFromPCActivity.getPCchannel(this));
		}
		
		return list;
	}

	@Override
	protected void onStop() {
		// The dialog is dismissed here so it does not outlive the window.
		if(progress!=null){
			progress.dismiss();
		}
		
		if(this.needCheck){
			PayCore.check(3);
		}
		if(this.needClear){
			for(String sdkkey : PayCenter.getSubSdks().keySet() ){
				PayCenter.getSubSdks().get(sdkkey).clear();
			}
		}
 
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if(webView!=null){
			// ll is always set together with webView in setWebview, so it is non-null here.
			ll.removeAllViews();
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the googleplay SDK only if that SDK is registered; when the SDK
		// handles the result, the activity finishes.
		if(PayCenter.getSubSdks().values().contains(PayCore.googleplay) && PayCore.googleplay.handleResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
			this.finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		
	}

	
	
	/**
	 * Exposed to page JavaScript as "android": call("callback") runs PayCore.check(3),
	 * call("back") finishes the activity, and other values or null are ignored. Each call runs on
	 * a new thread.
	 */
	private class AndroidBridge  {
		@JavascriptInterface
		public void call(final String arg){
			 new Thread(new Runnable()
			 {
			 	public void run()
			 	{
				 	if(null != arg) {
					 	if ( arg.equals("callback")) {
						  PayCore.check(3);
						  }else if(arg.equals("back")){
							  PayCoreMobileActivity.this.finish();
						  }
				 	}
			 	}
			 }).start();
		 }
	}
	
	/**
	 * Exposed to page JavaScript as "mokredit"; close() finishes the activity.
	 */
	private class MokreditJS{
		@JavascriptInterface
		public void close(){
			PayCoreMobileActivity.this.finish();
		}
	}

}
