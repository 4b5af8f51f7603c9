/* STAND-IN for InMobi's install-referrer receiver: records the referrer. */
package com.inmobi.commons.analytics.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavex.stubs.Recorder;

/**
 * Only records the referrer; InMobi's receiver passes it to InMobi's install tracking.
 */
public class IMAdTrackerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Recorder.record("InMobi.referrer " + intent.getStringExtra("referrer"));
    }
}
