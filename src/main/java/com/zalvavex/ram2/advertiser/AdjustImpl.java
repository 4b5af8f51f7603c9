/*
 * Starts Adjust tracking once, when ADJUST_APPTOKEN meta-data exists, and forwards resume and
 * pause only after that start.
 */
package com.zalvavex.ram2.advertiser;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.zalvavex.ram2.BattleAlert2;

public class AdjustImpl implements IAdvertiser {
	private boolean launched = false;

	public void init(Activity activity) {
		String token = BattleAlert2.getInstance().getMetaData("ADJUST_APPTOKEN");
		if (token != null) {
			Adjust.appDidLaunch(activity, token, "production", "info", false);
			// Without a token this stays false, and resume and pause never call Adjust.
			launched = true;
		}
	}

	public void onResume(Activity activity) {
		if (launched) {
			Adjust.onResume(activity);
		}
	}

	public void onPause(Activity activity) {
		if (launched) {
			Adjust.onPause();
		}
	}
}
