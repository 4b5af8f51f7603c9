/* STAND-IN for Google Analytics v3: hands out trackers and a logger. */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();
    private final Map<String, Tracker> trackers = new HashMap<>();

    /**
     * Context is ignored; Google Analytics v3 uses it for sending hits.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public synchronized Tracker getTracker(String trackingId) {
        return trackers.computeIfAbsent(trackingId, Tracker::new);
    }
}
