package com.calrolin.payment.v3.utils;

import android.content.Context;
import android.text.Html;

public class ClassUtil {
    public static int getIDfromR(Context context, String R_INNER_CLASS_NAME_LAYOUT_PAYMENT, String R_VAR_NAME) {
        // getIdentifier takes the resource name first and the type second, searched in the app's
        // own package.
        return context.getResources().getIdentifier(R_VAR_NAME, R_INNER_CLASS_NAME_LAYOUT_PAYMENT, context.getPackageName());
    }

    public static String getResourceString(Context context, String name) {
        String re = "";
        int id = getIDfromR(context, "string", name);
        // getIdentifier returns 0 when no resource matches, so a missing name yields an empty
        // string instead of throwing.
        if (id > 0)
            re = context.getResources().getString(id);
        return re;
    }

    public static CharSequence getResourceStringHtml(Context context, String name) {
        CharSequence msg = Html.fromHtml("<font color=#000000>" + getResourceString(context, name) + "<font>");
        return msg;
    }

    public static int getResourceColor(Context context, String name) {
        int id = getIDfromR(context, "color", name);
        int color = context.getResources().getColor(id);
        return color;
    }

}
