/*
 * Forwards each broadcast it receives to three tracking receivers in turn, each inside its own
 * try, so a failure in one does not stop the others. Only after that does it handle the
 * install-referrer action itself. It keeps a non-empty referrer in a static field, saves it to
 * system settings under AnalyticsRAMII, and passes it to DeviceHelper.invokeC. checkReffer reads
 * the in-memory copy first and falls back to the saved setting.
 */
package com.zalvavex.ram2.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.adjust.sdk.ReferrerReceiver;
import com.zalvavex.ext.DeviceHelper;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;

import java.util.Locale;

public class TrackerBroadcastReceiver extends BroadcastReceiver {
	
	private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	public static final String AnalyticsRAMII = "referrerBA2";
	/**
	 * Only set by onReceive within the current process; after a restart it is null again, so
	 * checkReffer has to fall back to the system setting.
	 */
	private static String currentAdReffer=null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try{
		ReferrerReceiver adjustReceiver= new ReferrerReceiver();
		adjustReceiver.onReceive(context, intent);
		DeviceHelper.log("adjustReceiver.onReceive finish");
		} catch (Exception e){
			DeviceHelper.log("adjustReceiver.error:"+e.getMessage());
		} 
		try{
		IMAdTrackerReceiver inmobiReceiver = new IMAdTrackerReceiver();
		inmobiReceiver.onReceive(context, intent);
		DeviceHelper.log("inmobiReceiver.onReceive finish");
		} catch (Exception e){
			DeviceHelper.log("inmobiReceiver.error:"+e.getMessage());
		} 
		try{
		CampaignTrackingReceiver  googleReceiver= new CampaignTrackingReceiver();
		googleReceiver.onReceive(context, intent);
		DeviceHelper.log("googleReceiver.onReceive finish");
		} catch (Exception e){
			DeviceHelper.log("googleReceiver.error:"+e.getMessage());
		} 
		
		try {
			final String strAction = intent.getAction();
			
			// Broadcasts with any other action have already been forwarded to the three receivers
			// above before this return.
			if(!INSTALL_ACTION.equals(strAction)) return;
			
			String refStr = intent.getStringExtra("referrer");
			
			if(TextUtils.isEmpty(refStr)) return;
			currentAdReffer = refStr;
			// If this write throws, for example for lack of permission to write system settings,
			// the outer catch runs, and invokeC and the install log line are skipped.
			Settings.System.putString(context.getContentResolver(), AnalyticsRAMII, currentAdReffer);
			DeviceHelper.invokeC(4,currentAdReffer);
		    DeviceHelper.log("App install by "+currentAdReffer);
			
		} catch (Exception e) {
			DeviceHelper.log(e.getMessage());
		}
		DeviceHelper.log("TrackerBroadcastReceiver.onReceive finish");
	}

	public static String getAdReffer() {
		return currentAdReffer;
	}
	
	/**
	 * The stored referrer is lowercased in English rules before the search, and strParam is used
	 * as given. For example, "utm_source=Foo" becomes "utm_source=foo", so "foo" gives true and
	 * "Foo" gives false.
	 */
	public static boolean checkReffer(Context theContext,String strParam){
		try {
			String strReffer = (currentAdReffer!=null)?currentAdReffer:Settings.System.getString(theContext.getContentResolver(), AnalyticsRAMII);
			// A missing or empty referrer always gives false, whatever strParam is.
			if (strReffer == null || strReffer.length() <= 0)
				return false;
			strReffer = strReffer.toLowerCase(Locale.ENGLISH);
			if (strReffer.indexOf(strParam) < 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}
	
}
