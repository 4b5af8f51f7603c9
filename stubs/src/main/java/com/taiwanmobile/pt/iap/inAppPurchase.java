/*
 * STAND-IN for Taiwan Mobile's carrier billing, which can't be had here. Each step answers
 * through onReturnResult: the item check ("aa") passes with a new transaction id, and billing
 * ("billing") is declined unless a test's own call to setPaid(true) lets the charge through, in
 * which case the check ("check") reports it billed (status "2").
 */
package com.taiwanmobile.pt.iap;

import android.app.Activity;

import com.twm.android.ssoutil.LoginData;
import com.zalvavex.stubs.Recorder;

import java.util.concurrent.atomic.AtomicLong;

public abstract class inAppPurchase {
    private static final AtomicLong SEQ = new AtomicLong(5000);
    private static volatile boolean paid = false;

    private String type;
    private String rCode;
    private String rDesc;
    private String transId;
    private String status;

    /** Only tests call this. */
    public static void setPaid(boolean p) {
        paid = p;
    }

    public abstract void onReturnResult();

    private void answer(String type, String rCode, String rDesc, String status) {
        this.type = type;
        this.rCode = rCode;
        this.rDesc = rDesc;
        this.status = status;
        Recorder.record("TWM." + type + " " + transId + " " + rCode + " " + rDesc);
        onReturnResult();
    }

    public void getIAPInfo(Activity activity, LoginData login, String iapCode, String count, String extra) {
        transId = "TWM" + SEQ.incrementAndGet();
        answer("aa", "0", "Item " + iapCode + " can be bought", "0");
    }

    public void getBillingInfo(Activity activity, LoginData login, String transId) {
        if (paid) {
            answer("billing", "0", "Charged to the phone bill", "2");
        } else {
            answer("billing", "1", "Carrier billing stand-in: the charge was declined, nothing was billed", "0");
        }
    }

    public void getCheckInfo(Activity activity, String transId) {
        answer("check", "0", "Billed", paid ? "2" : "0");
    }

    public String getIAPType() {
        return type;
    }

    public String getRCode() {
        return rCode;
    }

    public String getRDesc() {
        return rDesc;
    }

    public String getTransId() {
        return transId;
    }

    public String getStatus() {
        return status;
    }
}
