/*
 * Contract for the ad SDK adapters: init once with the activity, then resume and pause as the
 * activity does.
 */
package com.zalvavex.ram2.advertiser;

import android.app.Activity;

/**
 * An ad or attribution SDK the game starts once and tells of each resume and pause.
 */
public interface IAdvertiser {
	void init(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);
}
