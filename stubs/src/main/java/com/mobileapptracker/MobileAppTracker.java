/* STAND-IN for MobileAppTracker (HasOffers): records what it is asked to track. */
package com.mobileapptracker;

import android.content.Context;

import com.zalvavex.stubs.Recorder;

public class MobileAppTracker {
    private final String appId;

    public MobileAppTracker(Context context, String appId, String key) {
        this.appId = appId;
        Recorder.record("MobileAppTracker.new " + appId);
    }

    /**
     * Ignored here, as is setDebugMode; the SDK lets duplicate events through when this is true.
     */
    public void setAllowDuplicates(boolean allow) {
    }

    public void setDebugMode(boolean debug) {
    }

    public void setEventReferrer(String referrer) {
        Recorder.record("MobileAppTracker.referrer " + referrer);
    }

    public void trackInstall() {
        Recorder.record("MobileAppTracker.install " + appId);
    }

    public void trackUpdate() {
        Recorder.record("MobileAppTracker.update " + appId);
    }

    public void trackAction(String action) {
        Recorder.record("MobileAppTracker.action " + action);
    }

    public void trackAction(String action, double revenue, String currency) {
        Recorder.record("MobileAppTracker.action " + action + " " + revenue + " " + currency);
    }
}
