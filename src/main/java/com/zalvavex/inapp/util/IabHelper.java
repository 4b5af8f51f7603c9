/*
 * Binds to the Play Store billing service, checks that version 3 supports in-app items and
 * subscriptions, and then offers purchases, inventory queries and consumption. startSetup must
 * succeed first, otherwise the other calls report BILLING_UNAVAILABLE or a "Billing is not set up"
 * error. A purchase happens in two steps: launch starts the Play screen and stores the request
 * code, type and listener, and handleActivityResult, called from the activity's onActivityResult,
 * finishes the purchase and clears the listener. Inventory and consume run their blocking service
 * calls on a new thread, and dispose unbinds and clears the state.
 */
package com.zalvavex.inapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) over the Play Store's bound billing service. Results come
 * back on the main thread.
 */
public class IabHelper {
	/**
	 * These are the service's response codes. IabResult counts only 0 as success, so every other
	 * code, cancel included, is a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * The billing API version passed to every service call.
	 */
	private static final int API = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	/**
	 * Posts the results of the worker threads back to the main looper.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Set when the service connects and cleared on disconnect or dispose. Every operation checks
	 * it before calling the service.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Set during setup. It decides whether inventory queries also cover subscriptions.
	 */
	private boolean subscriptions = false;
	/**
	 * These three fields hold the one pending purchase, so a second launch before its result
	 * replaces the first.
	 */
	private int purchaseRequestCode;
	private String purchaseType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context) {
		// Prefers the application context, so the service binding doesn't tie up an activity. It
		// falls back to the given context when that is null.
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					String pkg = context.getPackageName();
					// In-app support is required: any other code ends setup with that code passed
					// on.
					int response = service.isBillingSupported(API, pkg, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
						return;
					}
					// Missing subscription support doesn't fail setup. It only clears this flag.
					subscriptions = service.isBillingSupported(API, pkg, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the intent to the Play Store package makes it usable with bindService, which
		// rejects implicit service intents from Android 5.0 on.
		intent.setPackage("com.android.vending");
		// When binding fails the listener hears so at once, but connection stays set, so dispose
		// still tries to unbind and catches the resulting exception.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean subscriptionsSupported() {
		return subscriptions;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	private void launch(Activity act, String sku, String type, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
			return;
		}
		try {
			Bundle buy = service.getBuyIntent(API, context.getPackageName(), sku, type, extraData);
			// A missing RESPONSE_CODE counts as OK.
			int response = buy.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pending = buy.getParcelable("BUY_INTENT");
			// The pending state is stored only after a buy intent comes back, so a failed launch
			// leaves any earlier pending purchase in place.
			purchaseRequestCode = requestCode;
			purchaseType = type;
			purchaseListener = listener;
			// The activity must pass its onActivityResult values to handleActivityResult with this
			// request code, or the listener is never called.
			act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase."), null);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send the purchase intent."), null);
		}
	}

	/**
	 * Takes the purchase screen's result; false when the request code is not the purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also returns false when no purchase is pending, such as when a result arrives a second
		// time after the listener was cleared.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before it is called, so a purchase result is handled only once.
		purchaseListener = null;
		// Missing data counts as ERROR, while data without a RESPONSE_CODE counts as OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// If either extra is missing, Purchase fails with the NullPointerException that is
				// caught below.
				Purchase p = new Purchase(purchaseType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
			} catch (NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel with response 0 becomes USER_CANCELED (1), while a cancel with a real error
			// code such as 6 keeps that code.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "User canceled."), null);
		} else {
			// Other result codes with response 0 become ERROR (6), so a failure is never reported
			// as success.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed."), null);
		}
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread() {
			public void run() {
				IabResult result;
				final Inventory inv = new Inventory();
				try {
					if (service == null) {
						// A missing service is thrown as RemoteException, so it takes the same
						// error path as a failed call.
						throw new RemoteException("Billing is not set up.");
					}
					String pkg = context.getPackageName();
					List<String> skus = new ArrayList<String>(), subs = new ArrayList<String>();
					String[] types = subscriptions ? new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS} : new String[] {ITEM_TYPE_INAPP};
					for (String type : types) {
						// The null continuation token asks for the first page of owned items.
						Bundle owned = service.getPurchases(API, pkg, type, null);
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Purchase data and signatures are paired by index, and owned SKUs are
						// sorted by type for the details query below.
						for (int i = 0; data != null && i < data.size(); i++) {
							Purchase p = new Purchase(type, data.get(i), signatures.get(i));
							inv.addPurchase(p);
							(ITEM_TYPE_SUBS.equals(type) ? subs : skus).add(p.getSku());
						}
					}
					// The in-app list holds the owned items plus moreSkus, kept as given. For
					// example, owned ["gem"] plus moreSkus ["gem","coin"] asks for
					// ["gem","gem","coin"].
					if (querySkuDetails) {
						if (moreSkus != null) {
							skus.addAll(moreSkus);
						}
						// Owned subscriptions' details are asked for as subscriptions, the rest as in-app items.
						for (String type : types) {
							Bundle query = new Bundle();
							// Copies the list into a new ArrayList because putStringArrayList only
							// takes an ArrayList.
							query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(ITEM_TYPE_SUBS.equals(type) ? subs : skus));
							ArrayList<String> details = service.getSkuDetails(API, pkg, type, query).getStringArrayList("DETAILS_LIST");
							for (int i = 0; details != null && i < details.size(); i++) {
								inv.addSkuDetails(new SkuDetails(details.get(i)));
							}
						}
					}
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (RemoteException e) {
					// When the service is missing, the message reads "Error refreshing inventory:
					// Billing is not set up."
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e.getMessage());
				} catch (JSONException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad inventory data.");
				}
				// result is assigned in several branches, so it can't be captured by the Runnable;
				// r is its final copy.
				final IabResult r = result;
				main.post(new Runnable() {
					public void run() {
						// The inventory is passed even when the query failed, holding whatever was
						// added before the error.
						listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}.start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread() {
			public void run() {
				IabResult result;
				try {
					if (service == null) {
						throw new RemoteException("Billing is not set up.");
					}
					// The purchase is identified by its token, and the service's code becomes the
					// result, so any non-zero code yields "Error consuming sku …".
					int response = service.consumePurchase(API, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming: " + e.getMessage());
				}
				final IabResult r = result;
				main.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}.start();
	}

	public void dispose() {
		// A second call finds connection null and only clears the fields.
		if (connection != null) {
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				// never bound
			}
		}
		connection = null;
		service = null;
		// With the listener cleared, a later handleActivityResult returns false.
		purchaseListener = null;
	}
}
