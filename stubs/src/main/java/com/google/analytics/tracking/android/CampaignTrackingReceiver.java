/* STAND-IN for Google Analytics v3's install-referrer receiver: records the referrer. */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavex.stubs.Recorder;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Recorder.record("GA.campaign " + intent.getStringExtra("referrer"));
    }
}
