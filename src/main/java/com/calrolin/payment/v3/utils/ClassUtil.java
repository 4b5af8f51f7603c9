/*
 * Looks up this app's Android resources by name at runtime, turning a resource type and name into
 * an id before reading a string or color through it.
 */
package com.calrolin.payment.v3.utils;

import android.content.Context;
import android.text.Html;

public class ClassUtil {
    public static int getIDfromR(Context context, String className, String fieldName) {
        return context.getResources().getIdentifier(fieldName, className, context.getPackageName());
    }

    public static String getResourceString(Context context, String name) {
        String re = "";
        int id = getIDfromR(context, "string", name);
        // Unknown names give id 0, so the string falls back to "" instead of throwing.
        if (id > 0)
            re = context.getResources().getString(id);
        return re;
    }

    public static CharSequence getResourceStringHtml(Context context, String name) {
        return Html.fromHtml("<font color=#000000>" + getResourceString(context, name) + "<font>");
    }

    public static int getResourceColor(Context context, String name) {
        int id = getIDfromR(context, "color", name);
        // The id is not checked here, so an unknown color name passes 0 to getColor, which throws
        // Resources.NotFoundException.
        return context.getResources().getColor(id);
    }

}
