/*
 * STAND-IN helper for the native game: the JNI stand-in (stubs/src/main/c/ram2game.c) hands each
 * native call it takes to record(), so that runs and tests can read what reached the game.
 */
package com.zalvavex.stubs;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> CALLS = new ArrayList<>();

    private NativeCalls() {
    }

    public static synchronized void record(String call) {
        CALLS.add(call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
