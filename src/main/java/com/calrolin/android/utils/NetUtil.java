/*
 * Reads the SIM operator, subscriber id, connection type and Wi-Fi MAC through the platform's
 * system services. A missing service or an empty value becomes null, so callers test only for
 * null.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The device's network and SIM: null where the device can't tell.
 */
public class NetUtil {

	/** The SIM operator's MCC and MNC, such as "46697". */
	public static String getMCCMNC(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service and an empty operator both end up as null.
		String op = tm == null ? null : tm.getSimOperator();
		return Cutil.checkNull(op) ? null : op;
	}

	public static String getIMSI(Context c) {
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm == null ? null : tm.getSubscriberId();
			return Cutil.checkNull(imsi) ? null : imsi;
		} catch (SecurityException e) {
			return null;
		}
	}

	/** True when the active connection is the mobile network. */
	public static boolean is3G(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the info is null and the result is false, so being offline and
		// being on Wi-Fi both read as not mobile.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static String getMac(Context c) {
		WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return Cutil.checkNull(mac) ? null : mac;
	}
}
