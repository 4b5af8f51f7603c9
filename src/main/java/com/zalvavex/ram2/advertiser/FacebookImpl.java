/*
 * Reports the app install to Facebook once at init, when FACEBOOK_APPID meta-data is present; the
 * lifecycle calls do nothing.
 */
package com.zalvavex.ram2.advertiser;

import android.app.Activity;

import com.facebook.Settings;
import com.zalvavex.ram2.BattleAlert2;

public class FacebookImpl implements IAdvertiser {

	public void init(Activity activity) {
		String appId = BattleAlert2.getInstance().getMetaData("FACEBOOK_APPID");
		if (appId != null) {
			Settings.publishInstallAsync(activity, appId);
		}
	}

	/** Facebook counts the install once; a resume tells it nothing. */
	public void onResume(Activity activity) {
	}

	/**
	 * Nothing is held that a pause would need to release.
	 */
	public void onPause(Activity activity) {
	}
}
