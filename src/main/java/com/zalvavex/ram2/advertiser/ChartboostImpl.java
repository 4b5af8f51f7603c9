/*
 * Sets up Chartboost only when both the app id and the signature are in the meta-data, then
 * restarts it on each resume.
 */
package com.zalvavex.ram2.advertiser;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.zalvavex.ram2.BattleAlert2;

public class ChartboostImpl implements IAdvertiser {
	private Chartboost cb = null;

	public void init(Activity activity) {
		String appId = BattleAlert2.getInstance().getMetaData("CHARTBOOST_APPID");
		String signature = BattleAlert2.getInstance().getMetaData("CHARTBOOST_APPSIGNATURE");
		if (appId != null && signature != null) {
			// cb stays null when either value is missing, which makes onResume a no-op.
			cb = Chartboost.sharedChartboost();
			// The session starts right after onCreate, on the same shared instance.
			cb.onCreate(activity, appId, signature, null);
			cb.startSession();
		}
	}

	public void onResume(Activity activity) {
		if (cb != null) {
			cb.onStart(activity);
		}
	}

	/** Chartboost keeps its session over a pause. */
	public void onPause(Activity activity) {
	}
}
