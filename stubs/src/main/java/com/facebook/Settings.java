/* STAND-IN for Facebook SDK 3.x's Settings: logging switches and the install event. */
package com.facebook;

import android.content.Context;

import com.zalvavex.stubs.Recorder;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
    private static final Set<LoggingBehavior> BEHAVIORS = EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        BEHAVIORS.add(behavior);
    }

    /**
     * Only recorded here; the SDK sends the install event to Facebook.
     */
    public static void publishInstallAsync(Context context, String applicationId) {
        Recorder.record("Facebook.publishInstall " + applicationId);
    }
}
