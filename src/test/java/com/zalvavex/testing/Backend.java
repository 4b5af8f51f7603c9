package com.zalvavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvavex.stubs.PublisherServer;

import java.util.function.BooleanSupplier;

/** The stand-in server for tests, and a bounded wait that keeps the main looper running. */
public final class Backend {
    private Backend() {
    }

    public static PublisherServer server() {
        try {
            return PublisherServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
