/*
 * Starts a set of third-party ad, attribution and analytics SDKs from keys in the app's manifest
 * meta-data, then forwards activity lifecycle calls and registration and purchase events to
 * whichever of them were started. initAll must run first: it loads the static ApplicationInfo that
 * the meta-data lookups read, decides install versus update through the first-run markers, and
 * stores the Chartboost and MobileAppTracker instances that later calls test for null before use.
 * Several calls cast the Context to Activity, so callers should pass an Activity. All state is
 * static and shared by the whole process.
 */
package com.calrolin.android.sdks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.chartboost.sdk.Chartboost;
import com.facebook.Settings;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.FileUtil;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.SharedPreferenceUtil;

import java.io.File;

public class SdkCore {
	/**
	 * Set by initAll; when true, initHasoffers turns on duplicate and debug mode in the tracker.
	 */
	private static boolean debug = false;
	private static final String pack = "com.calrolin.android.sdks";
	/**
	 * Set to true once isFirstInit finds an existing marker; initAll passes it to initHasoffers,
	 * which then records an update instead of an install.
	 */
	private static boolean update = false;
	/**
	 * Cached by the first successful initAll; getStringFromMeta and isFiksuOn read it, so they
	 * return null or false until it is loaded.
	 */
	private static ApplicationInfo info = null;
	private static boolean initFinish = false;
	private static Chartboost cb = null;
	private static MobileAppTracker mobileAppTracker = null;
	/**
	 * Manifest meta-data keys; an SDK is started only when Cutil.checkNull rejects none of the
	 * values read for its keys.
	 */
	private static final String TAPJOY_APPID_KEY = "337_TAPJOY_APPID";
	private static final String TAPJOY_APPKEY_KEY = "337_TAPJOY_APPKEY";
	private static final String CHARTBOOST_APPID_KEY = "337_CHARTBOOST_APPID";
	private static final String CHARTBOOST_APPKEY_KEY = "337_CHARTBOOST_APPKEY";
	private static final String FACEBOOK_APPID_KEY = "337_FACEBOOK_APPID";
	private static final String HASOFFERS_APPID_KEY = "337_HASOFFERS_APPID";
	private static final String HASOFFERS_APPKEY_KEY = "337_HASOFFERS_APPKEY";
	private static final String FIKSU_ON = "337_FIKSU_ON";
	/**
	 * Key of the preference marker that isFirstInit writes under pack.
	 */
	private static final String ANDROIDID337 = "ELEX337ANDROIDID";

	/**
	 * init all the sdks
	 * 
	 * @param context
	 * @param isDebug
	 */
	public static void initAll(Context context, boolean isDebug) {
		// isFirstInit also writes its markers, so after the first run every later call finds them
		// and this becomes an update.
		if (!isFirstInit(context)) {
			update = true;
		} 
		debug = isDebug;
		// The ApplicationInfo is fetched only once; on NameNotFoundException nothing is started
		// and initFinish stays false.
		if (info == null) {
			try {
				info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				L.e("init sdk error");
				return;
			}
		}
		// Without meta-data no SDK is started, but initFinish is still set below.
		if (info != null && info.metaData != null) {
			String tapjoy_appid = getStringFromMeta(TAPJOY_APPID_KEY);
			String tapjoy_key = getStringFromMeta(TAPJOY_APPKEY_KEY);
			if (!Cutil.checkNull(tapjoy_appid, tapjoy_key)) {
				initTapjoy(context, tapjoy_appid, tapjoy_key);
			}
			String chartboost_appid = getStringFromMeta(CHARTBOOST_APPID_KEY);
			String chartboost_key = getStringFromMeta(CHARTBOOST_APPKEY_KEY);
			if (!Cutil.checkNull(chartboost_appid, chartboost_key)) {
				initChartboost(context, chartboost_appid, chartboost_key);
			}
			String facebook_appid = getStringFromMeta(FACEBOOK_APPID_KEY);
			if (!Cutil.checkNull(facebook_appid)) {
				initFacebook(context, facebook_appid);
			}
			String hasoffers_appid = getStringFromMeta(HASOFFERS_APPID_KEY);
			String hasoffers_key = getStringFromMeta(HASOFFERS_APPKEY_KEY);
			if (!Cutil.checkNull(hasoffers_appid, hasoffers_key)) {
				initHasoffers(context, hasoffers_appid, hasoffers_key, update);
			}
			// Fiksu is switched by a meta-data flag and Google Analytics by a string resource, not
			// by id and key pairs.
			if(isFiksuOn(context)){
				initFiksu(context);
			}
			if(isGAon(context)){
				initGA(context);
			}
		}
		initFinish=true;
		L.i("Init Finish:Time at:"+System.currentTimeMillis());
	}

	/**
	 * init all the sdk with default debug:false
	 * 
	 * @param context
	 */
	public static void initAll(Context context) {
		initAll(context, false);
	}

	/**
	 * init tapjoy sdk
	 * 
	 * @param context
	 * @param appID
	 * @param secretKey
	 */
	public static void initTapjoy(Context context, String appID,
			String secretKey) {
		TapjoyConnect.requestTapjoyConnect(context, appID, secretKey);
		L.i("Tapjoy init:" + appID);
	}

	/**
	 * init chartboost ad
	 * 
	 * @param context
	 * @param appID
	 * @param secretKey
	 */
	public static void initChartboost(Context context, String appID,
			String secretKey) {
		cb = Chartboost.sharedChartboost();
		// The cast requires an Activity; the saved Chartboost instance is what onStart, onStop,
		// onDestroy and onBackPressed drive later.
		cb.onCreate((Activity) context, appID, secretKey, null);
		L.i("Chartboost init:" + appID);
	}

	/**
	 * init facebook engagement
	 * 
	 * @param context
	 * @param appID
	 */
	public static void initFacebook(Context context, String appID) {
		Settings.publishInstallAsync(context, appID);
		L.i("Facebook init appid:" + appID);
	}

	/**
	 * init hasoffers app tracker
	 * 
	 * @param context
	 * @param appID
	 * @param secretKey
	 * @param isUpdate
	 */
	public static void initHasoffers(Context context, String appID,
			String secretKey, boolean isUpdate) {
		mobileAppTracker = new MobileAppTracker(context, appID, secretKey);
		// Reads debug, which initAll sets before it calls here.
		if (debug) {
			mobileAppTracker.setAllowDuplicates(true);
			mobileAppTracker.setDebugMode(true);
		}
		// Uses the package that started the activity as the referrer; any failure, such as a
		// non-Activity context, is ignored and tracking still goes ahead.
		try {
			mobileAppTracker.setEventReferrer(((Activity) context)
					.getCallingPackage());
		} catch (Exception e) {

		}
		// Records an install on the first run and an update on later ones, following the flag from
		// isFirstInit.
		if (isUpdate) {
			mobileAppTracker.trackUpdate();
		} else {
			mobileAppTracker.trackInstall();
		}
		L.i("Hasoffers init:" + appID);
	}
	
	public static void initFiksu(Context context){
		// The cast requires an Activity, whose Application is handed to Fiksu.
		FiksuTrackingManager.initialize(((Activity)context).getApplication());
		L.i("Fiksu init");
	}
	
	private static boolean isFiksuOn(Context context){
		if (info != null && info.metaData != null) {
			String on=info.metaData.getString(FIKSU_ON);
			
			// Only the exact value "on" enables Fiksu; any other value or a missing key leaves it
			// off.
			if(on!=null && on.equals("on")){
				return true;
			}
		}
		return false;
	}
	
	public static void initGA(Context context){
		EasyTracker.getInstance(context); 
		L.i("GA init");
	}
		
	private static boolean isGAon(Context context){
		// GA counts as on when the app defines a ga_trackingId string resource that passes
		// Cutil.checkNull; the lifecycle methods check this again on each call.
		String gaid = ClassUtil.getResourceString(context, "ga_trackingId");
		if(Cutil.checkNull(gaid)){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * util for start all sdks;
	 * 
	 * @param context
	 */
	public static void onStart(Context context) {
		// Each start resumes the Chartboost session and also asks it to show an interstitial.
		if (cb != null) {
			cb.onStart((Activity) context);
			cb.startSession();
			cb.showInterstitial();
		}
		if(isGAon(context)){
			EasyTracker.getInstance(context).activityStart((Activity) context);
		}
		L.i("SDK OnStart");
	}

	/**
	 * util for onStop sdks;
	 * 
	 * @param context
	 */
	public static void onStop(Context context) {
		if (cb != null) {
			cb.onStop((Activity) context);
		}
		if(isGAon(context)){
			EasyTracker.getInstance(context).activityStop((Activity) context);
		}
		L.i("SDK OnStop");
	}

	/**
	 * util for destroy all sdks
	 * 
	 * @param context
	 */
	public static void onDestroy(Context context) {
		if (cb != null) {
			cb.onDestroy((Activity) context);
		}
		L.i("SDK onDestroy");
	}

	/**
	 * for Chartboost backPress whether override
	 * 
	 * @return
	 */
	public static boolean onBackPressed() {
		// Returns true when Chartboost handled the back press, and false when Chartboost was never
		// started.
		if (cb != null) {
			return cb.onBackPressed();
		} else {
			return false;
		}
	}

	public static void registerAction(Context context){
		// Reports the registration with an empty username.
		registerAction(context,"");
	}
	public static void registerAction(Context context,String username) {
		// A tracker gets the event only if it was started, so a call made before initAll only
		// logs.
		if (mobileAppTracker != null) {
			mobileAppTracker.trackAction("registration");
		}
		if(isFiksuOn(context)){
			FiksuTrackingManager.uploadRegistrationEvent(context, username);
		}
		L.i("register action:Time at"+System.currentTimeMillis());
	}

	/**
	 * gross and currency are passed unchanged to both HasOffers and Fiksu.
	 */
	public static void Purchases(Context context,String user, double gross, String currency) {
		if (mobileAppTracker != null) {
			mobileAppTracker.trackAction("purchase", gross, currency);
		}
		if(isFiksuOn(context)){
			FiksuTrackingManager.uploadPurchaseEvent(context, user, gross, currency);
		}
		L.i("Purchases action:Time at"+System.currentTimeMillis());
	}

	public static MobileAppTracker getMobileAppTracker() {
		return mobileAppTracker;
	}

	public static Chartboost getChartboost() {
		return cb;
	}
	
	public static boolean isInitFinish(){
		return initFinish;
	}

	// first init only when neither the preference marker nor the marker file exists yet
	private static boolean isFirstInit(Context context) {
		// Example: on a fresh install the preference is empty and the file is absent, so both are
		// written and the method returns true; if either marker is found, the result is false.
		boolean first = true;
		String param = SharedPreferenceUtil.getStringParam(pack, context,
				ANDROIDID337);
		if (Cutil.checkNull(param)) {
			SharedPreferenceUtil.saveStringParam(pack, context, ANDROIDID337,
					"first");
		} else {
			first = false;
		}
		// The marker file sits under the storage path in folders named by pack and the app's
		// package name; a missing or empty file is written again with "first".
		File f = new File(FileUtil.getStoragePath(context) + "/mobile337/" + pack
				+ "/" + context.getPackageName() + "/firstdata");
		if (f.exists() && !Cutil.checkNull(FileUtil.readFile(f.getAbsolutePath()))) {
			first = false;
		} else {
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			FileUtil.writeFile(f.getAbsolutePath(), "first");
		}
		return first;
	}
	
	private static String getStringFromMeta(String key){
		// Only info is checked here, so info.metaData must be non-null, which initAll ensures; a
		// missing key gives null.
		if(info !=null && info.metaData.containsKey(key)){
			return info.metaData.getString(key);
		}else{
			return null;
		}
	}
}
