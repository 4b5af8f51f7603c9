/*
 * Connects the game's native layer to Google Play in-app billing through IabHelper. Host channel
 * messages trigger login, inventory queries, purchases or consumption, and each asynchronous
 * IabHelper result is reported back through onGooglePayStatus as a tag and message.
 * handleChannelMsg calls initIAB first on every message, so the single static helper is created
 * and set up lazily before any billing call; dispose clears it so the next message builds a new
 * one. Purchases are serialized to JSON under the PRODUCT_HANDLE tag, and mPurchaseShow tracks
 * whether a purchase flow is in progress.
 */
package com.zalvavex.inapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.inapp.util.IabHelper;
import com.zalvavex.inapp.util.IabResult;
import com.zalvavex.inapp.util.Inventory;
import com.zalvavex.inapp.util.Purchase;
import com.zalvavex.inapp.util.SkuDetails;
import com.zalvavex.ram2.BattleAlert2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GooglePurchase 
{
	public static final String MyName = "GooglePurchase";
	
	/**
	 * Shared helper used by all billing calls; null until initIAB runs, and null again after
	 * dispose.
	 */
	public static IabHelper mHelper = null;
	
	// In-App Items Flag
	public static boolean mPurchaseShow = false;
	
	public static void initIAB() 
	{
		// Only the first call after startup or dispose creates and sets up a helper; later calls
		// return at once.
		if (mHelper==null)
		{
			DeviceHelper.log("call initIAB");
			
			mPurchaseShow = false;
			
			// Create the helper, passing it our context
			mHelper = new IabHelper(BattleAlert2.getInstance());

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			DeviceHelper.log("Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					DeviceHelper.log("Setup finished.");

					// Both the billing status and the subscription status are reported for every
					// setup result, including a failed one.
					if (!result.isSuccess()) {
						callC("PURCHASE_DISABLED","Yes");
						DeviceHelper.log("PURCHASE_DISABLED");
					} else {
						callC("PURCHASE_ENABLED","Yes");
						DeviceHelper.log("PURCHASE_ENABLED");
					}

					if (!mHelper.subscriptionsSupported()) {
						callC("PURCHASE_SUB_DISABLED","Yes");
						DeviceHelper.log("PURCHASE_SUB_DISABLED");
					} else {
						callC("PURCHASE_SUB_ENABLED","Yes");
						DeviceHelper.log("PURCHASE_SUB_ENABLED");
					}
				}
			});
		}
	}
	
	// We will use a secure random to generate Google request code of Product.
	
	@SuppressLint("TrulyRandom")
	public final static SecureRandom RANDOM = new SecureRandom();

	// Action For Product Purchase
	
	public static void doPurchase(int requestCode, String strProductId, String extraData)
	{
		DeviceHelper.log("call doPurchase");
		
		BattleAlert2.DialogType = "GooglePurchase";

		// Product Id
		DeviceHelper.log("ProductId, " + strProductId);
		DeviceHelper.log("extra, " + extraData);

		// Request Code
		requestCode = requestCode / 1000;

		if (requestCode < 0) {
			requestCode = -requestCode;
		}

		// Log
		DeviceHelper.log("requestCode, " + requestCode);
		
		try {
			// Set before launching and cleared by the listener, or by the catch block if the
			// launch throws.
			mPurchaseShow = true;

			// IAB
			if (strProductId.indexOf("vip") >= 0) {
				mHelper.launchSubscriptionPurchaseFlow(BattleAlert2.getInstance(),
						strProductId, requestCode,
						new IabHelper.OnIabPurchaseFinishedListener() {
							public void onIabPurchaseFinished(IabResult result,
									Purchase purchase) {
								mPurchaseShow = false;

								if (BattleAlert2.DialogType == "GooglePurchase") {
									BattleAlert2.DialogType = null;
								}

								DeviceHelper
										.log("Subscription Purchase finished: "
												+ result + ", purchase: "
												+ purchase);
								if (result.isFailure()) {
									DeviceHelper
											.log("Error Subscription purchasing: "
													+ result);
								} else {
									DeviceHelper
											.log("Success Subscription purchasing: "
													+ result);
									// Only a successful result forwards the purchase to native
									// code; failures are only logged.
									callC(purchase,"Subscription");
								}
								DeviceHelper.log("End Subscription purchasing flow.");

								mPurchaseShow = false;
							}
						}, extraData);
			} else {
				mHelper.launchPurchaseFlow(BattleAlert2.getInstance(),
						strProductId, requestCode,
						new IabHelper.OnIabPurchaseFinishedListener() {
							public void onIabPurchaseFinished(IabResult result,
									Purchase purchase) {
								mPurchaseShow = false;

								if (BattleAlert2.DialogType == "GooglePurchase") {
									BattleAlert2.DialogType = null;
								}

								DeviceHelper.log("Purchase finished: " + result
										+ ", purchase: " + purchase);
								if (result.isFailure()) {
									DeviceHelper.log("Error purchasing: "
											+ result);
								} else {
									DeviceHelper.log("Success purchasing: "
											+ result);
									callC(purchase,"purchase");
								}

								DeviceHelper.log("End purchasing flow.");

								mPurchaseShow = false;
							}
						}, extraData);
			}
		} catch (Exception e) {
			mPurchaseShow = false;
			DeviceHelper.log(e.getMessage());
		}
	}
	
	// Action for Query Inventory

	public static void queryInventory(String strIds)
	{
		DeviceHelper.log("call queryInventory");
		
		// Add Sku List
		
		List<String> moreSkus = new ArrayList<String>();
		// A null or empty id list falls back to the seven built-in coin SKUs.
		if (TextUtils.isEmpty(strIds))
		{
			moreSkus.add("coin_id_0_inapp");
			moreSkus.add("coin_id_1_inapp");
			moreSkus.add("coin_id_2_inapp");
			moreSkus.add("coin_id_3_inapp");
			moreSkus.add("coin_id_4_inapp");
			moreSkus.add("coin_id_5_inapp");
			moreSkus.add("coin_id_6_inapp");
		}
		else
		{
			// coin_id_0_inapp;coin_id_1_inapp;coin_id_2_inapp;coin_id_3_inapp;coin_id_4_inapp;coin_id_5_inapp;coin_id_6_inapp
			// ProductId;
			DeviceHelper.log(strIds);
			
			// Ids are separated by semicolons; split drops trailing empty entries, so a trailing
			// separator adds no SKU.
			String[] ids = strIds.split(";");
			
			for(String id : ids)
			{
				moreSkus.add(id);
			}
		}

		// Purchases and SKU details are queried together. Each owned purchase is sent as a
		// PRODUCT_HANDLE message tagged owned, and each SKU is sent as a sku message carrying its
		// toString text.
		mHelper.queryInventoryAsync(true, moreSkus,
				new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						DeviceHelper.log("Query inventory finished.");

						if (result.isFailure()) {
							DeviceHelper.log("Failed to query inventory: "
									+ result);

						} else {
							DeviceHelper.log("Success to query inventory: "
									+ result);

							// Purchased Item List
							List<Purchase> thePurchaseList = inventory
									.getAllPurchases();
							for (Purchase aPurchase : thePurchaseList) {
								callC(aPurchase,"owned");
							}

							// Sku List
							List<SkuDetails> theSkuList = inventory
									.getAllSkus();
							for (SkuDetails aSku : theSkuList) {
								callC("sku",aSku.toString());
							}
						}

						DeviceHelper.log("End query inventory flow.");
					}
				});
	}
	
	// Action For Try to Consume
	
	public static void doConsume(String itemType, String jsonPurchaseInfo, String signature, String isReTry)
	{
		DeviceHelper.log("call doConsume");

		try {
			Purchase purchase = new Purchase(itemType, jsonPurchaseInfo,
					signature);
			// Only the exact string true marks a retry; a null value throws here and is caught
			// below, so no consume is attempted.
			purchase.isReTry = isReTry.equals("true");

			mHelper.consumeAsync(purchase,
					new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase,
								IabResult result) {
							DeviceHelper.log("Consumption finished. Purchase: "
									+ purchase + ", result: " + result);

							if (result.isSuccess()) {
								DeviceHelper.log("Consumption successful. Provisioning.");
							} else {
								// A failed consume is reported back under the consume tag only for
								// retries; successes and first-attempt failures are only logged.
								if (purchase.isReTry)
								{
									callC(purchase,"consume");
								}
							}
						}
					});
		} catch (Exception e) {
			DeviceHelper.log("doConsume is fail, "+e.getMessage());
		}
	}
	
	// Action Destroy Object
	
	public static void dispose()
	{
		DeviceHelper.log("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Cleared even when no helper existed, so the next initIAB builds a fresh one.
		mHelper = null;
	}
	
	// Call C

	public final static void callC(Purchase purchase, String strTag) 
	{
		// A null purchase is ignored; a JSON error is printed and nothing is sent.
		if (purchase!=null)
		{
			try 
			{
				DeviceHelper.log("Purchase data callC.");
				
				// Json
				
				JSONObject jsonObject = new JSONObject();
				
				// The resulting payload has the keys tag, type, info and signature, where info
				// carries the original purchase JSON as a string value.
				jsonObject.put("tag", strTag);
				jsonObject.put("type", purchase.getItemType());
				jsonObject.put("info", purchase.getOriginalJson());
				jsonObject.put("signature", purchase.getSignature());
				
				String strJson = jsonObject.toString();
				
				// Callback
				callC("PRODUCT_HANDLE",strJson);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}
	}
	
	public final static void callC(String strTag,String strMsg)
	{
		onGooglePayStatus(strTag,strMsg);
	}
	
	public final static void handleChannelMsg(int what,Bundle data)
	{
		// Runs for every message, so the helper exists before any billing action below.
		initIAB();
		
		if (what == 101)
		{
			BattleAlert2 mainActivity = BattleAlert2.getInstance();
			
			// Sign-in is attempted only when game services are present and available; otherwise
			// LOGIN Fail is reported at once.
			if (mainActivity!=null&&mainActivity.theGameServices!=null&&mainActivity.theGameServices.isAvailable())
			{
				String gpgsappid = mainActivity.getMetaData("com.google.android.gms.games.APP_ID");
				
				// "app_id" placeholder means no Gpgs Login Support
				if (!gpgsappid.equals("app_id"))
				{		
					// login
					mainActivity.theGameServices.signIn();
				}
				else
				{
					callC("LOGIN", "Fail");
				}
			}
			else
			{
				callC("LOGIN", "Fail");
			}
		}
		else if (what == 104)
		{
			String strIds = null;
			
			// A message without data queries the default SKU list.
			if (data!=null)
				strIds = data.getString("msg1");
			
			queryInventory(strIds);
		}
		else if (what == 105)
		{
			// pid;extra
		
			String strProductId = data.getString("msg1");
			String extraData = data.getString("msg2");
			
			// A random int is passed on, and doPurchase reduces it to a non-negative request code.
			int requestCode = RANDOM.nextInt();
			
			doPurchase(requestCode,strProductId,extraData);
		}
		else if(what == 106)
		{
			String itemType = data.getString("msg1");

			String jsonPurchaseInfo = data.getString("msg2");

			String signature = data.getString("msg3");

			String isReTry = data.getString("msg4");
			
			doConsume(itemType, jsonPurchaseInfo, signature, isReTry);
		}
	}
	
	/**
	 * Implemented in native code; every status and purchase message from this class ends here.
	 */
	public static native void onGooglePayStatus(String strTag,String strMsg);
}
