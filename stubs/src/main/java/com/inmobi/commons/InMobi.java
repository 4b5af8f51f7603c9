/* STAND-IN for InMobi's SDK: records its start. */
package com.inmobi.commons;

import android.app.Activity;

import com.zalvavex.stubs.Recorder;

public class InMobi {
    public static void initialize(Activity activity, String appId) {
        Recorder.record("InMobi.initialize " + appId);
    }
}
