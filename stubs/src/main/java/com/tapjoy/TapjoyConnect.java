/* STAND-IN for Tapjoy's SDK: records the connect request. */
package com.tapjoy;

import android.content.Context;

import com.zalvavex.stubs.Recorder;

public class TapjoyConnect {
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Recorder.record("Tapjoy.connect " + appId);
    }
}
