/*
 * Lists payment channels for the selected currency, lets the user pick a channel and then a
 * package or in-app item, and builds an Order. The order is then either handed to a sub SDK or
 * shown as payment HTML in a WebView. onCreate reads the starting currency, and initView wires the
 * back button and the currency selector. refreshListView fills the list from getData, and an item
 * click leads through a Packageinfo picker whose callback reaches one of the doOrder overloads.
 * The shared currency field drives both the list filtering and the default packages, and
 * cardOrderCancel decides whether leaving cancels the order.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Currency;
import com.calrolin.android.model.Iaps;
import com.calrolin.android.model.Order;
import com.calrolin.android.model.Packages;
import com.calrolin.android.model.PackagesData;
import com.calrolin.android.model.Params;
import com.calrolin.android.model.PaymentMethod;
import com.calrolin.android.pay.Packageinfo.IapCallback;
import com.calrolin.android.pay.Packageinfo.PackageCallback;
import com.calrolin.android.pay.sub.AbstractSubSDK;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.GA;
import com.calrolin.android.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PayShowPackagesActivity extends Activity {
	private Activity context;
	private LinearLayout mainView;
	/**
	 * Shown while a WebView page loads, hidden when the page finishes or fails, and dismissed in
	 * onStop.
	 */
	private ProgressDialog progress;

	WebView webView;
	/**
	 * Stays true until a page finishes on the payment status URL; onBackPressed cancels the order
	 * only while it is true.
	 */
	boolean cardOrderCancel=true;
	/**
	 * Currency code, first taken from the "origin" package and later replaced by the selector;
	 * getData and the default package lookup both read it.
	 */
	private String currency = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		progress=new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage("Loading...");
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mainView = (LinearLayout) LayoutInflater.from(this).inflate(
				ClassUtil.getLayout(this, "mobilev2_337_pay_listchannels_packages"), null);
		setContentView(mainView);
		// This must run before initView, which calls currency.toLowerCase() to pick the flag
		// drawable and would fail on a null currency.
		currency = PayCenter.getPackage("origin").getCurrency();
		GA.pay_event("view_pay_list", "packages");
		initView();
	}

	private void initView() {
		ImageButton back = (ImageButton) findViewById(ClassUtil.getID(context, "mobilev2_337_back_package"));

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The top back button always cancels, unlike onBackPressed, which checks
				// cardOrderCancel.
				PayCenter.orderCancel();
				context.finish();
			}
		});

		LinearLayout currencySelecter = (LinearLayout) findViewById(ClassUtil
				.getID(context, "mobilev2_337_currency_select_package"));
		// The selector is optional in the layout; without it the currency never changes.
		if (currencySelecter != null) {

			final TextView currencySelecterContent = (TextView) findViewById(ClassUtil
					.getID(context, "mobilev2_337_currency_select_text_package"));
			final ImageView currencyImg = (ImageView) findViewById(ClassUtil
					.getID(context, "mobilev2_337_currency_select_img_package"));
			// The drawable name comes from the code, for example "USD" gives
			// "mobilev2_337_currency_usd".
			currencyImg.setImageResource(ClassUtil.getDrawable(context, "mobilev2_337_currency_" + currency.toLowerCase()));
			currencySelecterContent.setText(currency);
			currencySelecter.setClickable(true);

			currencySelecterContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					GA.pay_event("do_pay_changecurrency", "packages");
					CurrencySelect.show(context, new CurrencySelect.SelectCallback() {

						@Override
						public void onSelect(Currency c) {
							// After a choice the image comes from c.getImg(), and the list is
							// rebuilt so getData filters by the new currency.
							currencyImg.setImageResource(ClassUtil.getIDfromR(context, "drawable", c.getImg()));
							currencySelecterContent.setText(c.getName());
							currency = c.getName();
							refreshListView();
						}
					});

				}
			});
		}
		refreshListView();
	}

	/**
	 * Each call builds a new adapter and click listener that replace the previous ones.
	 */
	private void refreshListView() {
		final ListView lv = (ListView) findViewById(ClassUtil.getID(context,
				"mobilev2_337_pay_listview_package"));
		final List<Channels> data = getData();

		PayAdapter adapter = new PayAdapter(this, data, lv);

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Channels c = (Channels) parent.getItemAtPosition(position);
				// A destination activity takes priority; otherwise self-pay channels show their
				// IAP items and the others show packages.
				if (c.getDstActivity() != null) {
					Intent intent = new Intent(context, c.getDstActivity());
					context.startActivity(intent);
				} else {
					GA.pay_event("do_pay_channel", c.getChannel());
					if (c.isSelfPay()) {
						Packageinfo.showIap(context,
								PayCenter.getIaps(c.getChannel()),
								new IapCallback() {

									@Override
									public void onClick(Iaps iap, Channels c) {
										doOrder(iap, c);
									}
								}, c);
					} else {
						// A channel with a fixed currency uses that currency's package merged with
						// the channel's own data; otherwise the selected currency's package is
						// used.
						if (c.getCurrency() != null) {
							Packageinfo
									.show(context,
											Packages.mergeData(
													PayCenter.getPackage(c
															.getCurrency()), c),
											new PackageCallback() {

												@Override
												public void onClick(
														PackagesData pd,
														Channels chan) {
													doOrder(pd, chan);
												}
											}, c);
						} else {
							Packageinfo
									.show(context,
											PayCenter.getPackage(currency),
											new PackageCallback() {

												@Override
												public void onClick(
														PackagesData pd,
														Channels chan) {
													doOrder(pd, chan);
												}
											}, c);
						}

					}
				}
			}

		});

	}

	/**
	 * Builds an order from an in-app item; the order goes anywhere only when the channel is
	 * self-pay.
	 */
	private void doOrder(Iaps iap, Channels chan) {
		Order o = new Order();
		o.setAmount(iap.getAmount());
		o.setDescription(iap.getAmount() + " " + iap.getItem());
		o.setGross(iap.getGross());
		o.setCurrency(iap.getCurrency());
		o.setCustomData("by show iap");
		o.setProductId(iap.getProductid());

		o.setChannel(chan.getChannel());

		if (chan.isSelfPay()) {
			// setOrder is called before order(context), so the sub SDK registered under the
			// channel name starts with this order.
			PayCenter.getSubSdks().get(chan.getChannel()).setOrder(o);
			PayCenter.getSubSdks().get(chan.getChannel()).order(context);
		}

	}
	

	/**
	 * Fills an order from the package, then opens an input form, loads payment HTML directly, or
	 * starts a sub SDK.
	 */
	private void doOrder(final PackagesData pd, Channels chan) {
		final Order o = new Order();
		o.setAmount(pd.getAmount());
		o.setDescription(pd.getAmount() + " " + pd.getDes());
		o.setGross(pd.getGross());
		o.setCurrency(pd.getCurrency());
		o.setCustomData("by show package");
		o.setProductId("No productid");

		o.setChannel(chan.getChannel());
		// "Self" channels use the channel name as the payment method and never show the input
		// form.
		if(chan.isSelf()){
			o.setPaymentMethod(chan.getChannel());
		}
		if (!chan.isSelfPay())
		{
			List<PaymentMethod> methods = chan.getMethods();
			boolean needShow=true;
			List<PaymentMethod> mes=new ArrayList<PaymentMethod>();
			// Keeps only the methods whose needShow accepts this order.
			for(PaymentMethod meth:methods){
				if(meth.needShow(o))mes.add(meth);
			}
			if(chan.isSelf()){
				needShow=false;
			}else if(mes.size()==1&&mes.get(0).getInputs().size()<=0){
				needShow = false;
				o.setPaymentMethod(mes.get(0).getMethod());
			}
			
			// The form is built from the first entry of the unfiltered methods list; with no
			// methods at all, the code falls through to the direct HTML load.
			if(!chan.isSelf()&&methods.size() > 0&&needShow)//仅输入渠道的显示输入页面
			{
					setContentView(InputView.createView(context, chan,
							methods.get(0)));
					// On OK the channel and payment method are overwritten with the form's values,
					// and the HTML is built with the entered Params.
					InputView.setOkClick(new InputView.OkClick() {

						@Override
						public void onClick(String channel,
								String paymentMethod, Params p) {
							o.setChannel(channel);
							o.setPaymentMethod(paymentMethod);
							setWebview(PayCenter.getPayHtml(o, p));
						}
					});

				// Returning here stops the direct HTML load until the form is submitted.
				return;
			}

			setWebview(PayCenter.getPayHtml(o));

		} else {
			// No setOrder call is made on this path; the sub SDK is only told to order.
			PayCenter.getSubSdks().get(chan.getChannel()).order(context);
		}
	}

	/**
	 * Each call creates a new WebView wrapped in a new LinearLayout and replaces the whole
	 * content; the webView and ll fields are kept so that onDestroy can release them.
	 */
	private void setWebview(String load) {
		
		webView = new WebView(getApplicationContext());
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (progress != null) {
					progress.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (progress != null) {
					progress.hide();
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progress != null) {
					progress.hide();
				}
				// Once a page finishes at an http URL on the payment host containing "status", a
				// later back press no longer cancels the order.
				if (url.startsWith("http://")
						&& url.contains("pay.shop.example")
						&& url.contains("status")) {
					cardOrderCancel=false;
				}

				super.onPageFinished(view, url);
			}

		});

		// The HTML is loaded as a data string with no base URL.
		webView.loadData(load, "text/html", "utf-8");

		// Page script reaches AndroidBridge as "android" and MokreditJS as "mokredit".
		webView.addJavascriptInterface(new AndroidBridge(), "android");
		webView.addJavascriptInterface(new MokreditJS(), "mokredit");
		webView.requestFocus();

		ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		ll.addView(webView);
		setContentView(ll);
	}

	LinearLayout ll = null;

	/**
	 * Work runs on a new thread: "callback" calls PayCore.check(3L), "back" finishes the activity,
	 * and null or other values do nothing.
	 */
	private class AndroidBridge {
		@JavascriptInterface
		public void call(final String arg) {
			new Thread(new Runnable() {
				public void run() {
					if (arg != null) {
						if (arg.equals("callback")) {
							PayCore.check(3L);
						} else if (arg.equals("back")) {
							finish();
						}
					}
				}
			}).start();
		}
	}

	private class MokreditJS {
		@JavascriptInterface
		public void close() {
			// Lets the page close this activity.
			finish();
		}
	}

	/**
	 * Builds the list in three steps: server channels, then initialised sub SDK channels, then the
	 * PC-pay channel when the config allows it.
	 */
	private List<Channels> getData() {
		ArrayList<Channels> channelsList = PayCenter.getChannels();
		
		List<Channels> list = new ArrayList<Channels>();

		for (Channels chan : channelsList) {
			// Server channels are added only when a pay config exists and isShowAll is true;
			// hidden ones are skipped.
			if(PayCenter.getPayConfig()!=null&&PayCenter.getPayConfig().isShowAll())
			if (chan != null) {
				if(PayCenter.getPayConfig().isChannelHidden(chan.getChannel())){
					L.v("channel hidden:"+chan.getChannel());
					continue;
				}
				// Channels with no currency appear for every currency; with "USD" selected, a
				// "EUR" channel is skipped.
				if (chan.getCurrency() != null && !chan.getCurrency().equals(currency))
					continue;
				list.add(chan);
			}
		}
		Map<String, AbstractSubSDK> sdks = PayCenter.getSubSdks();
		for (String sdkkey : sdks.keySet()) {
			// With a config whose isShowAll is false, only the "googleplay" SDK is considered;
			// with no config, every SDK is.
			if(PayCenter.getPayConfig()!=null&&!PayCenter.getPayConfig().isShowAll()&&!sdkkey.equals("googleplay"))continue;
			if(PayCenter.getPayConfig()!=null&&PayCenter.getPayConfig().isChannelHidden(sdkkey)){
				L.v("channel hidden:"+sdkkey);
				continue;
			}
				
			if (sdks.get(sdkkey).isInit())
				list.add(sdks.get(sdkkey).getChannels());
		}
		if(PayCenter.getPayConfig()!=null&&PayCenter.getPayConfig().canPayByPC())list.add(PayFromPCActivity.getPCchannel(this));
		return list;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This applies only when the googleplay SDK is registered; if it handles the result, the
		// activity finishes.
		if (PayCenter.getSubSdks().values().contains(PayCore.googleplay)) {
			if (PayCore.googleplay.handleResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
				finish();
			} else
				super.onActivityResult(requestCode, resultCode, data);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		if(cardOrderCancel){//only if pay web ,call cancel
			L.v("Order cancel");
			PayCenter.orderCancel();
		}
		// The activity finishes whether or not the order was cancelled.
		finish();
	}
	
	@Override
	protected void onStop() {
		if(progress!=null){
			// Dismissing here keeps the dialog from staying attached to a window that is being
			// stopped.
			progress.dismiss();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// ll is set together with webView in setWebview, so it is non-null here; the WebView is
		// detached and then destroyed.
		if (webView != null) {
			ll.removeAllViews();
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

}
