/*
 * Hosts the engine-driven game and wires the Android lifecycle to the other components. onCreate
 * publishes the activity and a RamPluginHandler through statics, and start, resume, pause and stop
 * go to the handler's ad hooks. Activity results go to the billing helper first, then to
 * game-services sign-in. The ad classes read meta-data through getInstance, so they rely on
 * onCreate having run.
 */
package com.zalvavex.ram2;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalvavex.ext.GooglePlayGameServices;
import com.zalvavex.ext.RamPluginHandler;
import com.zalvavex.inapp.GooglePurchase;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine runs the native game; this hands the native game's messages to
 * RamPluginHandler and the activity's lifecycle and results to the ads, billing and game services.
 */
public class BattleAlert2 extends Cocos2dxActivity {
	/**
	 * Static, so other classes reach the running activity; a newer instance overwrites it.
	 */
	private static BattleAlert2 instance = null;
	private static RamPluginHandler handler = null;

	/** The component whose screen is over the game ("GooglePurchase", "GooglePlayGameServices"), or null. */
	public static String DialogType = null;

	public GooglePlayGameServices theGameServices = null;

	public static BattleAlert2 getInstance() {
		return instance;
	}

	/** Where the native game posts its messages. */
	public static RamPluginHandler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so getInstance already returns this activity while the
		// engine's own setup runs.
		instance = this;
		super.onCreate(savedInstanceState);
		// The lifecycle methods below call the handler without a null check, so they depend on
		// onCreate having run.
		handler = new RamPluginHandler();
		theGameServices = new GooglePlayGameServices();
	}

	/** The application's meta-data value of that name, or null. */
	public String getMetaData(String name) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Null when the app has no meta-data bundle, when the key is absent or holds a
			// non-string, or when the package isn't found.
			return info.metaData == null ? null : info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The store channel this build is for. */
	public String getChannel() {
		return getMetaData("CHANNEL");
	}

	@Override
	protected void onStart() {
		super.onStart();
		handler.onAdsStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.onAdsResume(this);
	}

	@Override
	protected void onPause() {
		// Ads hear of pause and stop before the activity's own teardown, mirroring start and
		// resume, which run after super.
		handler.onAdsPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		handler.onAdsStop(this);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; when it claims it, the method returns without
		// the sign-in branch or super.
		if (GooglePurchase.mHelper != null && GooglePurchase.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (requestCode == GooglePlayGameServices.RC_SIGN_IN) {
			if (resultCode == RESULT_OK) {
				// A successful sign-in screen leads to signIn again; any other result shows the
				// sign-in error message.
				theGameServices.signIn();
			} else {
				GooglePlayGameServices.showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Billing is released before the activity is torn down.
		GooglePurchase.dispose();
		super.onDestroy();
	}
}
