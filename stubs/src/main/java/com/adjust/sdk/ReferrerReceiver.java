/* STAND-IN for Adjust's install-referrer receiver: records the referrer. */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavex.stubs.Recorder;

/**
 * Only passes the referrer to Recorder, while Adjust's own receiver hands it to the Adjust SDK for
 * attribution.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Recorder.record("Adjust.referrer " + intent.getStringExtra("referrer"));
    }
}
