/*
 * Factory for the Msg results passed to callbacks. A success message is built with Msg's
 * no-argument constructor. Each failure kind has its own numeric code and text: 101 for bad
 * parameters, 102 for JSON errors and 103 for connection errors.
 */
package com.calrolin.android;

import com.calrolin.android.model.Msg;

public class MsgCenter {
    public static Msg createSuccessMsg() {
        return new Msg();
    }

    public static Msg createParamErrorMsg() {
        return new Msg(101, "Params Error");
    }

    public static Msg createJsonErrorMsg() {
        return new Msg(102, "Json Error");
    }

    public static Msg createNetErrorMsg() {
        return new Msg(103, "Connect Error");
    }

}
