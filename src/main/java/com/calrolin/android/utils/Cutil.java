package com.calrolin.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Common Util
 * 
 * 
 */
public class Cutil {

	/**
	 * Alert box | One button
	 * 
	 * @param c
	 *            Context
	 * @param msg
	 *            Message
	 * @param l
	 *            click event
	 */
	public static void alert(Context c, String msg, DialogInterface.OnClickListener l) {
		// Showing a dialog on a finishing activity can fail with a window-token error, so the
		// alert is skipped.
		if(c instanceof Activity){
			if(((Activity)c).isFinishing()){
				return;
			}
		}
		new AlertDialog.Builder(c).setMessage(msg)
				.setPositiveButton(ClassUtil.getResourceString(c,"user_ok"), l).show();
	}

	/**
	 * Returns true if any argument is null, empty or whitespace-only. Returns false when no
	 * arguments are given.
	 */
	public static boolean checkNull(String... names) {
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null || names[i].trim().equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if any argument is null. Returns false for an empty argument list.
	 */
	public static boolean checkNull(Object... objects) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * dp 2 px
	 * 
	 * @param context
	 *            Context
	 * @param dpValue
	 *            dp
	 * @return px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds non-negative values to the nearest int: 3dp at density
		// 1.5 gives 4.5 + 0.5, which is 5px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * px 2 dp
	 * 
	 * @param context
	 *            Context
	 * @param pxValue
	 *            px
	 * @return dp
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 5px at density 1.5 gives 3.33 + 0.5, which is 3dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * redirect to the web portal
	 * 
	 */
	public static void redirectTo337(Context c, String uri) {
		redirectTo337(c, uri, null);
	}

	public static void redirectTo337(Context c, String uri, String loginkey) {
		String urlbase = "https://web.sdkportal.example/mobile/mobileRedirect";
		String params = "?src=androidsdk";
		// uri and loginkey are appended exactly as given, and only when they are non-blank.
		if (!Cutil.checkNull(uri)) {
			params += "&uri=" + uri;
		}
		if (!Cutil.checkNull(loginkey)) {
			params += "&loginkey=" + loginkey;
		}
		Uri url = Uri.parse(urlbase + params);
		c.startActivity(new Intent(Intent.ACTION_VIEW, url));
	}

}
