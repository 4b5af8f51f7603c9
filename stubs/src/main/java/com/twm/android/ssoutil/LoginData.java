/* STAND-IN for Taiwan Mobile's single sign-on result. */
package com.twm.android.ssoutil;

public class LoginData {
    private final String retCode;
    private final String uid;

    public LoginData(String retCode, String uid) {
        this.retCode = retCode;
        this.uid = uid;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getUid() {
        return uid;
    }
}
