/*
 * Reports the app's package name as the source through XAutil, adding a user id and the install
 * referrer when each is available.
 */
package com.calrolin.android.sdks;

import android.content.Context;

import com.calrolin.android.Settings;
import com.calrolin.android.Tracker;
import com.calrolin.android.model.Params;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.XAutil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XA {

	/**
	 * 
	 * send the source in pkg name
	 * 
	 * @param act
	 */
	public static void send(Context act) {
		// The common uid from Settings takes precedence; the logged-in user's uid is used only
		// when it is absent.
		String uid = null;
		if (Settings.getCommonUid() != null) {
			uid = Settings.getCommonUid();
		} else if (UserCore.isLogin()) {
			uid = UserCore.getLoginUser().getUid();
		}
		Params p = new Params();
		p.addParameter("source", act.getPackageName());
		if (!Cutil.checkNull(uid)) {
			p.addParameter("uid", uid);
		}
		if (!Cutil.checkNull(Tracker.getReferrer(act))) {
			// The referrer is URL-encoded as UTF-8; if encoding fails, only the ref parameter is
			// left out.
			try {
				p.addParameter("ref", URLEncoder.encode(Tracker.getReferrer(act), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		XAutil.send(p);
	}
}
