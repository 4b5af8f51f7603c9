/* STAND-IN for Google Analytics v3's tracker: records each hit it sends. */
package com.google.analytics.tracking.android;

import com.zalvavex.stubs.Recorder;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only recorded; nothing goes to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Recorder.record("GA.send " + trackingId + " " + hit);
    }
}
