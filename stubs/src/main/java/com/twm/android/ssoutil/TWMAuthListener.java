/* STAND-IN for Taiwan Mobile's single sign-on listener. */
package com.twm.android.ssoutil;

public interface TWMAuthListener {
    void onComplete(LoginData data);

    void onError(int errorCode, String message, Throwable cause);

    void onLogout(int code);
}
