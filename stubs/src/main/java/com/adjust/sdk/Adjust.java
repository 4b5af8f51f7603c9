/* STAND-IN for Adjust's SDK: records the launch, each resume and each pause. */
package com.adjust.sdk;

import android.app.Activity;

import com.zalvavex.stubs.Recorder;

public class Adjust {
    /**
     * logLevel and eventBuffering are ignored here; the Adjust SDK applies them.
     */
    public static void appDidLaunch(Activity activity, String appToken, String environment, String logLevel, boolean eventBuffering) {
        Recorder.record("Adjust.launch " + appToken + " " + environment);
    }

    public static void onResume(Activity activity) {
        Recorder.record("Adjust.resume");
    }

    public static void onPause() {
        Recorder.record("Adjust.pause");
    }
}
