/* STAND-IN for Chartboost's SDK: one shared instance whose session and interstitial are plain state. */
package com.chartboost.sdk;

import android.app.Activity;

import com.zalvavex.stubs.Recorder;

public class Chartboost {
    private static Chartboost shared;
    private String appId;
    private boolean interstitialShown;

    public static Chartboost sharedChartboost() {
        if (shared == null) shared = new Chartboost();
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        this.appId = appId;
        Recorder.record("Chartboost.onCreate " + appId);
    }

    public void onStart(Activity activity) {
        Recorder.record("Chartboost.onStart");
    }

    public void startSession() {
        Recorder.record("Chartboost.startSession " + appId);
    }

    /**
     * No ad appears here, unlike Chartboost; only the flag is set, so the next onBackPressed
     * returns true.
     */
    public void showInterstitial() {
        interstitialShown = true;
        Recorder.record("Chartboost.showInterstitial");
    }

    public void onStop(Activity activity) {
        Recorder.record("Chartboost.onStop");
    }

    public void onDestroy(Activity activity) {
        Recorder.record("Chartboost.onDestroy");
    }

    /** Closes a shown interstitial and says so; false when none is shown. */
    public boolean onBackPressed() {
        boolean shown = interstitialShown;
        interstitialShown = false;
        return shown;
    }
}
