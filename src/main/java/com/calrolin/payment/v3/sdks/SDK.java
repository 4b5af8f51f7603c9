/*
 * Sets up third-party tracking and ad libraries from the app manifest's meta-data and forwards
 * lifecycle and tracking events to whichever of them were set up. initAll caches the
 * ApplicationInfo in a static field and then starts Tapjoy, Chartboost, Facebook, HasOffers, Fiksu
 * and Google Analytics in that order, each only when its keys or switch are present. The static cb
 * and mobileAppTracker fields record which libraries started; the onStart, onStop, onDestroy,
 * onBackPressed and tracking methods check them before forwarding. setDebugMode must be called
 * before initAll to affect HasOffers.
 */
package com.calrolin.payment.v3.sdks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.chartboost.sdk.Chartboost;
import com.facebook.Settings;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.payment.v3.utils.Futil;
import com.calrolin.android.utils.L;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SDK {
  
  // ------------Meta Key-------------
  private static final  String CHARTBOOST_APPID_KEY = "337_CHARTBOOST_APPID";
  private static final String CHARTBOOST_APPKEY_KEY = "337_CHARTBOOST_APPKEY";
  private static final String TAPJOY_APPID_KEY = "337_TAPJOY_APPID";
  private static final String TAPJOY_APPKEY_KEY = "337_TAPJOY_APPKEY";
  private static final String FACEBOOK_APPID_KEY = "337_FACEBOOK_APPID";
  private static final String HASOFFERS_APPID_KEY = "337_HASOFFERS_APPID";
  private static final String HASOFFERS_APPKEY_KEY = "337_HASOFFERS_APPKEY";
  private static final String FIKSU_ON = "337_FIKSU_ON";
  
  /**
   * Loaded once and kept for the life of the process, so later initAll calls reuse the meta-data
   * read the first time.
   */
  private static ApplicationInfo info = null;
  private static Context cont = null;
  
  /**
   * Stays null unless Chartboost keys were present; the lifecycle methods use that to skip
   * Chartboost.
   */
  private static Chartboost cb = null;
  private static MobileAppTracker mobileAppTracker = null;
  
  private static boolean debug = false;
  
  public static void setDebugMode(boolean isDebug) {
    debug = isDebug;
  }
  
  public static void initAll(Context c) {
    initAll(c, false);
  }
    
  /**
   * isUpdate is passed only to HasOffers, where it selects an update event over an install event.
   */
  public static void initAll(Context c, boolean isUpdate) {
    
    if(info == null) {
      try {
        info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
      } catch ( PackageManager.NameNotFoundException e ) {
        // If the package lookup fails, nothing is set up and the finishing call below is skipped
        // too.
        return;
      }
    }
    
    if(info != null && info.metaData != null) {
       
      String tapjoy_appid = getStringFromMeta(TAPJOY_APPID_KEY);
      String tapjoy_key = getStringFromMeta(TAPJOY_APPKEY_KEY);
      // A library starts only when Cutil.checkNull accepts all of its keys together, so an app id
      // without its key skips that library.
      if(!Cutil.checkNull(new String[]{tapjoy_appid, tapjoy_key})) {
        initTapjoy(c, tapjoy_appid, tapjoy_key); 
      }
      
      String chartboost_appid = getStringFromMeta(CHARTBOOST_APPID_KEY);
      String chartboost_key = getStringFromMeta(CHARTBOOST_APPKEY_KEY);
      if(!Cutil.checkNull(new String[]{chartboost_appid, chartboost_key})) {
        initChartboost(c, chartboost_appid, chartboost_key);
      }
      
      String facebook_appid = getStringFromMeta(FACEBOOK_APPID_KEY);
      if(!Cutil.checkNull(new String[]{facebook_appid})) {
        initFacebook(c, facebook_appid);
      }
      
      String hasoffers_appid = getStringFromMeta(HASOFFERS_APPID_KEY);
      String hasoffers_key = getStringFromMeta(HASOFFERS_APPKEY_KEY);
      if(!Cutil.checkNull(new String[]{hasoffers_appid, hasoffers_key})) {
        initHasoffers(c, hasoffers_appid, hasoffers_key, isUpdate);
      }
      
      if(isFiksuOn(c)) {
        initFiksu(c);
      }
      
      if(isGAon(c)) {
        initGA(c);
      }
    }
    L.d("Init Finish:"+System.currentTimeMillis());
  }

  
  public static void initTapjoy(Context context, String appID, String secretKey) { 
    TapjoyConnect.requestTapjoyConnect(context, appID, secretKey);
    
    
    
    L.d("Tapjoy init");
  }
  
  
  public static void initChartboost(final Context context, final String appID, final String secretKey)
  {
    cb = Chartboost.sharedChartboost();
    // The context is cast to Activity, so this must be called with an Activity; the session then
    // starts on an AsyncTask background thread.
    cb.onCreate((Activity) context, appID, secretKey, null);
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object... params) {
        cb.startSession();
        return null;
      }
    }.execute((Object) null);
    L.d("Chartboost init");
  }
  
  public static void initFacebook(Context context, String appID){
    Settings.publishInstallAsync(context, appID);
    L.d("Facebook init appid:"+appID);
  }
  
  public static void initHasoffers(Context context, String appID, String secretKey, boolean isUpdate){
    mobileAppTracker = new MobileAppTracker(context, appID, secretKey);
    if(debug) {
      mobileAppTracker.setAllowDuplicates(true);
      mobileAppTracker.setDebugMode(true);
    }
    
    try {
      // Any exception here is swallowed, including a failed Activity cast, so the install or
      // update is tracked without a referrer.
      mobileAppTracker.setEventReferrer(((Activity)context).getCallingPackage());
    } catch(Exception e) {
    }
    
    if (isUpdate) {
      mobileAppTracker.trackUpdate();
    } else {
      mobileAppTracker.trackInstall();
    }
    L.d("Hasoffers init appid:"+appID);
  }
  
  public static void initFiksu(Context context) {
    // Needs an Activity to reach its Application; the client id comes from the persisted ID file,
    // and a read or write failure only skips setClientId.
    FiksuTrackingManager.initialize(((Activity)context).getApplication());    
    try {
      String id = ID(context);
      if(!Cutil.checkNull(new String[]{id})) {
        FiksuTrackingManager.setClientId(context, id);
        L.d("Fiksu client id:"+id);
      }
    } catch(IOException e) {
      e.printStackTrace();
      L.d("Can not get client id");
    }
    L.d("Fiksu init");
  }
  
  private static boolean isFiksuOn(Context context)  {
    if(info != null && info.metaData != null) {
      String on = info.metaData.getString(FIKSU_ON);
      // Enabled only when the meta-data value is exactly "on"; "ON" or "true" leave Fiksu off.
      if(on != null && on.equals("on")) {
        return true;
      }
    }
    return false;
  }
  
  public static void initGA(Context context) {
    EasyTracker.getInstance(context);
    L.d("GA init");
  }
  
  private static boolean isGAon(Context context) {
    // GA counts as configured when the string resource ga_trackingId is present and passes
    // Cutil.checkNull, not from manifest meta-data.
    String gaid = ClassUtil.getResourceString(context, "ga_trackingId");
    return !Cutil.checkNull(new String[]{gaid});
  }
  
  // -------------OnEvent--------------------
  
  public static void onStart(Context context) {
    if(cb != null)
      cb.onStart((Activity) context);
    if(isGAon(context))
      EasyTracker.getInstance(context).activityStart((Activity)context);
    L.d("OnStart");
  }
  
  public static void onStop(Context context) {
    if(cb != null)
      cb.onStop((Activity) context);
    if(isGAon(context))
      EasyTracker.getInstance(context).activityStop((Activity)context);
    L.d("OnStop");
  }
  
  public static void onDestroy(Context context) {
    if(cb != null)
      cb.onDestroy((Activity) context);
    L.d("onDestroy");
  }

  /**
   * Returns Chartboost's answer when it was set up, otherwise false.
   */
  public static boolean onBackPressed() {
    if(cb != null)
      return cb.onBackPressed();
    return false;
  }
  
  // ----------Tracking Events------------
 
  public static void registerAction(Context c) {
    registerAction(c, "");
  }
  
  /**
   * Each tracker is called only when it was set up: HasOffers when the tracker was built, Fiksu
   * when its meta switch is on.
   */
  public static void registerAction(Context c, String username) {
    if(mobileAppTracker != null) {
      mobileAppTracker.trackAction("registration");
    }
    if(isFiksuOn(c)) {
      FiksuTrackingManager.uploadRegistrationEvent(c, username);
    }
    L.d("register action:"+System.currentTimeMillis());
  }
  
  public static void Purchases(Context c, String user, double gross, String currency) {
    if(mobileAppTracker != null) {
      mobileAppTracker.trackAction("purchase", gross, currency);
    }
    if(isFiksuOn(c)) {
      FiksuTrackingManager.uploadPurchaseEvent(c, user, gross, currency);
    }
    L.d("Purchases action:"+System.currentTimeMillis());
  }
  
  public static MobileAppTracker getMobileAppTracker ()
  {
    return mobileAppTracker;
  }
  
  // -----------Utils----------------
  private static String getStringFromMeta(String key) {
    // Returns null for a missing key; it reads info.metaData without a null check, so callers
    // reach it only after initAll has checked metaData.
    if(info != null && info.metaData.containsKey(key)) {
      return info.metaData.getString(key);
    }
    return null;
  }
  
  private  static long getIntFromMeta(String key) {
    if(info != null && info.metaData != null && info.metaData.containsKey(key)) {
      return info.metaData.getLong(key);
    }
    return 0;
  }
  
  /**
   * Returns one UUID per install: the first call generates it and writes it to ELEX337ANDROIDID in
   * the app's files directory, and later calls read it back from that file.
   */
  private static String ID(Context c) throws IOException{
    String id ;
    File idf = new File(c.getFilesDir(), "ELEX337ANDROIDID");
    if(idf.exists()) {
      id = Futil.readFile(idf);
    } else {
      id = UUID.randomUUID().toString();
      Futil.writeFile(idf, id);
    }
    return id;
  }
}
