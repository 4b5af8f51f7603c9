/*
 * A process-wide singleton that drives in-app billing through IabHelper. setContext and bindSKU
 * must come before init, which starts billing setup and, once setup succeeds, reports any
 * purchases still unconsumed. order launches the purchase flow for the SKU bound to the current
 * product id, and the host activity must forward its activity results to handleResult so the flow
 * can finish. report posts each bought purchase to the server callback, consumes it only on a
 * "success" reply and then asks PayCore to check. dispose releases the helper and marks the
 * channel uninitialised.
 */
package com.calrolin.android.pay.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.model.Channels;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Params;
import com.calrolin.android.pay.PayCenter;
import com.calrolin.android.pay.PayCore;
import com.calrolin.android.utils.Base64;
import com.calrolin.android.utils.GA;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.SecurityUtil;
import com.zalvavex.inapp.util.IabHelper;
import com.zalvavex.inapp.util.IabResult;
import com.zalvavex.inapp.util.Inventory;
import com.zalvavex.inapp.util.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Play billing as a self-pay channel: each product id is bound to a SKU; a bought SKU is
 * reported to the server's googleplay callback, then consumed, and the check brings the order.
 */
public class GooglePlay extends AbstractSubSDK {
	private static final String CALLBACK = "http://pay.payments.example/payment/callback/custom_channel_id/googleplay";
	private static final int REQUEST_CODE = 10001;
	/**
	 * Created on the first getInstance call. Every caller then shares its skus, helper and setup
	 * state.
	 */
	private static GooglePlay googleplay = null;

	/**
	 * Keyed by product id, valued by SKU. Binding the same product id again replaces its SKU.
	 */
	private final Map<String, String> skus = new HashMap<String, String>();
	private Context context = null;
	private IabHelper helper = null;
	/**
	 * Set only from the setup result. needShow, isInit, order and check all depend on it.
	 */
	private boolean setup = false;

	public interface initGooglePlayListener {
		public void initSuccess();

		public void initFailed(String msg);
	}

	private GooglePlay() {
	}

	public static GooglePlay getInstance() {
		if (googleplay == null) {
			googleplay = new GooglePlay();
		}
		return googleplay;
	}

	public void setContext(Context c) {
		context = c;
	}

	public void bindSKU(String sku, String productId) {
		skus.put(productId, sku);
	}

	public void init(final initGooglePlayListener listener) {
		helper = new IabHelper(context);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				setup = result.isSuccess();
				if (setup) {
					listener.initSuccess();
					// Runs check as soon as billing is ready, before any new order can be placed.
					check();
				} else {
					listener.initFailed(result.getMessage());
				}
			}
		});
	}

	@Override
	public void order(final Activity act) {
		GA.pay_event("do_pay_order", "googleplay");
		String sku = skus.get(getAttribute(PRODUCTID));
		// Without setup, or without a SKU bound to the order's product id, the order fails with
		// the billing-unavailable response code and no flow is launched.
		if (!setup || sku == null) {
			PayCenter.orderFailed(new Msg(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Google Play can't sell this item"));
			return;
		}
		helper.launchPurchaseFlow(act, sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isSuccess()) {
					report(purchase);
				} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
					PayCenter.orderCancel();
				} else {
					PayCenter.orderFailed(new Msg(result.getResponse(), result.getMessage()));
				}
			}
		}, PayCenter.getUid());
	}

	/**
	 * Returns true only when a helper exists and claims the result, so the activity can handle any
	 * other result itself.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports every bought SKU that was not consumed yet, such as one whose report failed.
	 */
	public void check() {
		if (!setup) {
			return;
		}
		// A failed query reports nothing, and the purchases are left for a later check.
		helper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isSuccess()) {
					for (Purchase p : inventory.getAllPurchases()) {
						report(p);
					}
				}
			}
		});
	}

	private void report(final Purchase purchase) {
		String productId = null;
		// Reverse lookup from SKU to product id. If several product ids share the SKU, the last
		// one iterated wins. An unbound SKU leaves productId null, which string concatenation
		// encodes as the text "null".
		for (Map.Entry<String, String> e : skus.entrySet()) {
			if (e.getValue().equals(purchase.getSku())) {
				productId = e.getKey();
			}
		}
		// data is the Base64 of "productId;sku": for example, product "p1" and SKU "gem_10" encode
		// the bytes of "p1;gem_10". The sign is the MD5 hex of the purchase order id followed by
		// this same data.
		String data = Base64.encode((productId + ";" + purchase.getSku()).getBytes());
		Params p = new Params();
		p.addParameter("appkey", PayCenter.getAppKey());
		p.addParameter("uid", PayCenter.getUid());
		p.addParameter("role", PayCenter.getRoleId());
		p.addParameter("transid", purchase.getOrderId());
		p.addParameter("data", data);
		p.addParameter("sign", SecurityUtil.MD5(purchase.getOrderId() + data));
		p.addParameter("custom", getAttribute(CUSTOM));
		// The post is asynchronous. Only a body equal to "success" leads to consumption, so any
		// other reply or a network failure leaves the purchase owned, and the next check reports
		// it again.
		new AsyncHttpClient().post(CALLBACK, p.getAsyncParams(), new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				L.v("Google Play callback:" + content);
				if ("success".equals(content)) {
					helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							// Runs whether or not consuming succeeded.
							PayCore.check(1000);
						}
					});
				}
			}
		});
	}

	public void dispose() {
		if (helper != null) {
			helper.dispose();
		}
		helper = null;
		// After dispose, order fails and check does nothing until init succeeds again.
		setup = false;
	}

	@Override
	public Channels getChannels() {
		Channels channel = new Channels("Google Play", "http://images.example/payment/pay/mobile/googleplay.png", "Google Play", "self", "googleplay");
		channel.setSelfPay(true);
		return channel;
	}

	@Override
	public boolean isInit() {
		return setup;
	}

	@Override
	public boolean needShow() {
		// The same condition order checks before launching: billing is set up and the current
		// product id has a bound SKU.
		return setup && skus.containsKey(getAttribute(PRODUCTID));
	}
}
