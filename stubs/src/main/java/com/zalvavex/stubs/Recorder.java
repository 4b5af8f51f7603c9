/*
 * STAND-IN helper: the ad, analytics and sign-in stand-ins write each call they take here, so
 * that runs and tests can see what reached them.
 */
package com.zalvavex.stubs;

import java.util.ArrayList;
import java.util.List;

public final class Recorder {
    private static final List<String> CALLS = new ArrayList<>();

    private Recorder() {
    }

    public static synchronized void record(String call) {
        CALLS.add(call);
        System.out.println("[stand-in] " + call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
