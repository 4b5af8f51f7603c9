/* STAND-IN for Fiksu's tracking SDK: records what it is asked to upload. */
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import com.zalvavex.stubs.Recorder;

/**
 * Only records each call; Fiksu's SDK uploads these events to its servers.
 */
public class FiksuTrackingManager {
    public static void initialize(Application application) {
        Recorder.record("Fiksu.initialize");
    }

    public static void setClientId(Context context, String clientId) {
        Recorder.record("Fiksu.clientId " + clientId);
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        Recorder.record("Fiksu.registration " + username);
    }

    public static void uploadPurchaseEvent(Context context, String user, double gross, String currency) {
        Recorder.record("Fiksu.purchase " + user + " " + gross + " " + currency);
    }
}
