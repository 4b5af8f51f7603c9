/*
 * STAND-IN for the Play Store's side of in-app billing (the bound IInAppBillingService and its
 * purchase screen, PlayStorePurchaseActivity), which can't be had here. Purchases are declined
 * (the screen answers "user canceled") unless a test's own call to setPaid(true) lets them
 * through; bought items stay owned until they are consumed.
 */
package com.zalvavex.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ERROR = 6, ALREADY_OWNED = 7, NOT_OWNED = 8;
    private static final AtomicLong SEQ = new AtomicLong(1);
    private static volatile boolean paid = false;
    /** Owned purchases by token: {type, json}. */
    private static final Map<String, String[]> OWNED = new LinkedHashMap<>();

    private final Context context;

    public PlayStore(Context context) {
        this.context = context;
    }

    /** Only tests call this. */
    public static void setPaid(boolean p) {
        paid = p;
    }

    public static synchronized void reset() {
        paid = false;
        OWNED.clear();
    }

    /** The purchase screen's answer: a new owned purchase when paid, else a cancel. */
    static synchronized Intent buy(String pkg, String sku, String type, String payload) throws JSONException {
        Intent data = new Intent();
        if (!paid) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return data;
        }
        long n = SEQ.incrementAndGet();
        String token = "token." + n + "." + sku;
        String json = new JSONObject().put("orderId", "GPA.0000-" + n).put("packageName", pkg).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload == null ? "" : payload).put("purchaseToken", token).toString();
        OWNED.put(token, new String[] {type, json});
        Recorder.record("PlayStore.bought " + sku);
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        // A fixed string, not Play's signature of the JSON, so a check against the app's public
        // key rejects it.
        data.putExtra("INAPP_DATA_SIGNATURE", "stand-in-signature");
        return data;
    }

    private static synchronized boolean owns(String sku) {
        for (String[] p : OWNED.values()) if (p[1].contains("\"productId\":\"" + sku + "\"")) return true;
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? OK : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            // Each entry holds only productId, type and the sku as title; Play's entries also
            // carry price, price_currency_code and description, which code reading them won't find
            // here.
            for (String sku : skus == null ? new ArrayList<String>() : skus)
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku).toString());
        } catch (JSONException e) {
            b.putInt("RESPONSE_CODE", ERROR);
            return b;
        }
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if ("inapp".equals(type) && owns(sku)) {
            b.putInt("RESPONSE_CODE", ALREADY_OWNED);
            return b;
        }
        Intent screen = new Intent(context, PlayStorePurchaseActivity.class)
                .putExtra("sku", sku).putExtra("type", type).putExtra("payload", developerPayload).putExtra("package", packageName);
        b.putInt("RESPONSE_CODE", OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, (int) SEQ.incrementAndGet(), screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike Play, no INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN is returned and
        // continuationToken is ignored, so every owned purchase of the type comes back in one
        // page.
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] p : OWNED.values()) {
            if (!p[0].equals(type)) continue;
            data.add(p[1]);
            signatures.add("stand-in-signature");
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (OWNED.remove(purchaseToken) == null) return NOT_OWNED;
        Recorder.record("PlayStore.consumed " + purchaseToken);
        return OK;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, java.util.List<String> oldSkus, String newSku, String type, String developerPayload) {
        return unavailable();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return unavailable();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return unavailable();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return UNAVAILABLE;
    }

    private static Bundle unavailable() {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", UNAVAILABLE);
        return b;
    }
}
