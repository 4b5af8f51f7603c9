/* STAND-IN for TalkingData's game analytics: records resumes and pauses. */
package com.tendcloud.tenddata;

import android.app.Activity;

import com.zalvavex.stubs.Recorder;

public class TalkingDataGA {
    public static void onResume(Activity activity) {
        Recorder.record("TalkingDataGA.onResume");
    }

    public static void onPause(Activity activity) {
        Recorder.record("TalkingDataGA.onPause");
    }
}
