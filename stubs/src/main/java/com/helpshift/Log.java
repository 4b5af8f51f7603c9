/* STAND-IN for Helpshift's logger: writes to Android's log. */
package com.helpshift;

public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
