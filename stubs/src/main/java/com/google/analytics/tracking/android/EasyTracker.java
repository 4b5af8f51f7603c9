/* STAND-IN for Google Analytics v3's EasyTracker: records activity starts and stops. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import com.zalvavex.stubs.Recorder;

public class EasyTracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
            Recorder.record("EasyTracker.init");
        }
        return instance;
    }

    /**
     * Sends no screen view, unlike Google Analytics; only the activity's class name is recorded.
     */
    public void activityStart(Activity activity) {
        Recorder.record("EasyTracker.start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Recorder.record("EasyTracker.stop " + activity.getClass().getSimpleName());
    }
}
