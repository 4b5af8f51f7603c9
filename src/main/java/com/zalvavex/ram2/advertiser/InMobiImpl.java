/*
 * Initializes InMobi with the INMOBI_APPID meta-data when present; resume and pause do nothing.
 */
package com.zalvavex.ram2.advertiser;

import android.app.Activity;

import com.inmobi.commons.InMobi;
import com.zalvavex.ram2.BattleAlert2;

public class InMobiImpl implements IAdvertiser {

	public void init(Activity activity) {
		String appId = BattleAlert2.getInstance().getMetaData("INMOBI_APPID");
		if (appId != null) {
			InMobi.initialize(activity, appId);
		}
	}

	/** InMobi tracks the install through its referrer receiver; a resume tells it nothing. */
	public void onResume(Activity activity) {
	}

	/**
	 * Nothing is held that a pause would need to release.
	 */
	public void onPause(Activity activity) {
	}
}
