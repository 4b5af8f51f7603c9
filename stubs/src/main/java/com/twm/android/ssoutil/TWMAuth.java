/*
 * STAND-IN for Taiwan Mobile's single sign-on, a sign-in service that can't be had here: the
 * login always succeeds, for the same subscriber.
 */
package com.twm.android.ssoutil;

import android.app.Activity;

import com.zalvavex.stubs.Recorder;

public class TWMAuth {
    public static final String SUBSCRIBER = "twm-subscriber-1";

    public TWMAuth(int timeoutSeconds) {
    }

    public void getLoginData(Activity activity, TWMAuthListener listener, String networkType) {
        Recorder.record("TWMAuth.login network " + networkType);
        listener.onComplete(new LoginData("0", SUBSCRIBER));
    }
}
