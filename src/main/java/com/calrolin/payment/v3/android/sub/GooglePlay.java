/*
 * A singleton that sells bound SKUs through IabHelper for Payelex and reports outcomes to a
 * CallbackGame, so setCallback, setContext and bindSKU must come before init and order. order
 * launches the purchase flow and finishes the calling activity when the item cannot be sold. A
 * bought purchase is reported from a new thread with a blocking post and consumed only on a
 * "success" reply, and Payelex.check runs once consumption finishes.
 */
package com.calrolin.payment.v3.android.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calrolin.android.model.Params;
import com.calrolin.android.utils.Base64;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.SecurityUtil;
import com.calrolin.payment.v3.android.CallbackGame;
import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.zalvavex.inapp.util.IabHelper;
import com.zalvavex.inapp.util.IabResult;
import com.zalvavex.inapp.util.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Play billing for Payelex: each product id is bound to a SKU; a bought SKU is reported to
 * the server's googleplay callback, consumed, and Payelex.check brings the order.
 */
public class GooglePlay extends AbstractSubSDK {
	private static final String CALLBACK = "http://pay.example/payment/callback/custom_channel_id/googleplay";
	private static final int REQUEST_CODE = 10001;
	private static GooglePlay googleplay = null;

	/**
	 * Maps product id to SKU. Rebinding a product id replaces its SKU.
	 */
	private final Map<String, String> skus = new HashMap<String, String>();
	/**
	 * order reports every outcome through this, so it must be set first.
	 */
	private CallbackGame callback = null;
	private Context context = null;
	private IabHelper helper = null;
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

	public void setCallback(CallbackGame c) {
		callback = c;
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
				} else {
					listener.initFailed(result.getMessage());
				}
			}
		});
	}

	@Override
	public void order(final Activity a) {
		String sku = skus.get(getAttribute(PRODUCTID));
		// The failure carries the billing-unavailable code as text and no order, and the calling
		// activity is finished.
		if (!setup || sku == null) {
			callback.onFailed(null, new ErrorMsg(String.valueOf(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), "Google Play can't sell this item"));
			a.finish();
			return;
		}
		helper.launchPurchaseFlow(a, sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
				if (result.isSuccess()) {
					// report posts synchronously, so it runs on its own thread instead of inside
					// the billing listener.
					new Thread() {
						public void run() {
							report(purchase);
						}
					}.start();
				} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
					callback.onCancelled();
				} else {
					callback.onFailed(null, new ErrorMsg(String.valueOf(result.getResponse()), result.getMessage()));
				}
			}
		}, Payelex.getUid());
	}

	private void report(final Purchase purchase) {
		// Uses the current product id attribute rather than a lookup from the SKU, so data is
		// "productId;sku" for whatever product is set when the report runs.
		String data = Base64.encode((getAttribute(PRODUCTID) + ";" + purchase.getSku()).getBytes());
		Params p = new Params();
		p.addParameter("appkey", Payelex.getAppId());
		p.addParameter("uid", Payelex.getUid());
		p.addParameter("transid", purchase.getOrderId());
		p.addParameter("data", data);
		p.addParameter("sign", SecurityUtil.MD5(purchase.getOrderId() + data));
		p.addParameter("custom", getAttribute(CUSTOM));
		// Blocks the report thread until the post returns.
		String result = HttpUtils.postRequest(CALLBACK, p.getMap(), 20);
		L.d("Google Play callback:" + result);
		// Any reply other than "success" leaves the purchase unconsumed, and nothing further
		// happens here.
		if ("success".equals(result)) {
			helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					// Runs whether or not consuming succeeded.
					Payelex.check();
				}
			});
		}
	}

	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		// Returns false when init never ran or the result is not the helper's, so the host
		// activity can handle other results itself.
		return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
	}

	public void dispose() {
		if (helper != null) {
			helper.dispose();
		}
		helper = null;
		// Resetting setup makes needShow and isInit report false until init succeeds again.
		setup = false;
	}

	@Override
	public boolean needShow() {
		return setup && skus.containsKey(getAttribute(PRODUCTID));
	}

	@Override
	public boolean isInit() {
		return setup;
	}

	@Override
	public Channel getChannel() {
		Channel c = new Channel("http://images.example/payment/pay/mobile/googleplay.png", "Google Play", "Google Play");
		c.setChannel("googleplay");
		c.setMethod("googleplay");
		// Being self-pay makes the mobile mall hand this channel straight to order. The code
		// "googleplay" must also be this SDK's key in Payelex.getSubSDK for that lookup to find
		// it.
		c.setSelfPay(true);
		return c;
	}
}
