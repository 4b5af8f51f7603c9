/*
 * Runs commands posted by the native side as Handler messages, where what selects the action and
 * obj is a Bundle carrying string arguments under "msg1" to "msg5". Codes 1 to 14 go straight to
 * DeviceHelper, ParseHelper, UpdateHelper or ad setup; 100 to 199 are routed to a payment
 * implementation by channel; 3000 to 3099 drive the activity's GooglePlayGameServices. The two
 * ranged groups catch and log any exception, so a bad argument there does not escape
 * handleMessage. The class also owns a lazily built advertiser list that the activity's lifecycle
 * methods forward to.
 */
package com.zalvavex.ext;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalvavex.inapp.ElexPurchase;
import com.zalvavex.inapp.GooglePurchase;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.advertiser.AdjustImpl;
import com.zalvavex.ram2.advertiser.ChartboostImpl;
import com.zalvavex.ram2.advertiser.FacebookImpl;
import com.zalvavex.ram2.advertiser.IAdvertiser;
import com.zalvavex.ram2.advertiser.InMobiImpl;
import com.helpshift.Log;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.ArrayList;

public class RamPluginHandler extends Handler {

	/**
	 * Defaults to "googleplay" and is replaced by message 100; it picks the purchase
	 * implementation for codes not forced to Google.
	 */
	private String theChannelCode = "googleplay";
	/**
	 * Stays null until initAds runs, which every method that uses it calls first.
	 */
	private ArrayList<IAdvertiser> adsList = null;
	
	// Called when a new message arrives
	@Override
	public final void handleMessage(Message msg)  {
        String strMsg;
        // obj must be a Bundle or null; codes that read arguments then throw on a null Bundle, and
        // only the ranged codes catch that.
        Bundle bd = (Bundle) msg.obj;

        DeviceHelper.log("HandleMessage:" + msg.what);
        if(msg.what == 1) {
        	DeviceHelper.restart();
        } else if(msg.what == 2) {
        	DeviceHelper.exitApp();
        } else if(msg.what == 3) {
        	strMsg = bd.getString("msg1");
        	DeviceHelper.openUrl(strMsg);
        } else if(msg.what == 4) {        	
        	DeviceHelper.createShortCut();
        } else if(msg.what == 5) {
        	DeviceHelper.tryCreateShortcut();
        } else if(msg.what == 6) {
        	String strDlgCode = bd.getString("msg1");
        	String strTitle = bd.getString("msg2");
        	String strMsg1 = bd.getString("msg3");
        	String btnOK = bd.getString("msg4");
        	String btnCancel = bd.getString("msg5"); 
        	DeviceHelper.showAlertDialog(strTitle, strMsg1, btnOK, btnCancel, strDlgCode);
        } else if(msg.what == 7) {
        	DeviceHelper.killOtherApp();
        } else if(msg.what == 8) {
        	DeviceHelper.trimCache();
        } else if(msg.what == 9) {
        	strMsg = bd.getString("msg1");
        	DeviceHelper.deleteDir(strMsg);
        }
        /* parse push
         * msg.what 12
         */
        else if(msg.what == 12) {
        	ParseHelper.registerPush();
        }
        else if(msg.what == 13) {
        	strMsg = bd.getString("msg1");        	
        	if(strMsg!=null) {
        		strMsg = strMsg.trim();
	        	//an apk link is downloaded and installed, anything else is opened as a url
	        	if(strMsg.startsWith("http") && strMsg.endsWith(".apk")) {
	        		new UpdateHelper(BattleAlert2.getInstance(),strMsg).Update();
	        	} else if(strMsg.length()>0){
	        		DeviceHelper.openUrl(strMsg);
	        		DeviceHelper.exitApp();
	        	}
	        }
       }   
       /* ads
        * msg.what 14
        */
       else if(msg.what == 14) {
    	    BattleAlert2 mainActivity = BattleAlert2.getInstance();
    	    if(mainActivity != null) {
	    		// Each message 14 calls init again on the same advertiser instances; nothing runs
	    		// while the activity instance is null.
	    		initAds();
	    		//init all
	    		for(IAdvertiser tt : adsList) {
	    			tt.init(mainActivity);
	    		}
    		}
       }
       else if(msg.what >= 100 && msg.what < 200) {
    	   try {
    		   handleChannelMsg(msg.what,bd);    	   
    	   }catch(Exception ex) {
    		   DeviceHelper.log(ex);
    	   }
       }
       else if(msg.what >= 3000 && msg.what < 3100) {
    	   try {
    		   handleGooglePlayGameServices(msg.what,bd);
    	   }catch(Exception ex) {
    		   DeviceHelper.log(ex);
    	   }
       }
	}
	
	private void handleChannelMsg(int what,Bundle bd) {		
		// Code 100 sets the channel and then still falls through to the routing below, so with
		// "elexpay" it also reaches ElexPurchase.handleChannelMsg(100, bd).
		if(what == 100) {
			theChannelCode = bd.getString("msg1");			
		}	
		//some message should using google	
		String strChannel = BattleAlert2.getInstance().getChannel();
		// Codes 101 and 102 go to Google whenever the app's own channel is "googleplay", whatever
		// theChannelCode says; other codes follow theChannelCode, and an unknown value drops the
		// message.
		if((what == 101 || what == 102) && 
				strChannel != null && strChannel.equals("googleplay")) {
			//Using google
			GooglePurchase.handleChannelMsg(what, bd);
		} else {
			Log.d("debug",theChannelCode);
			if(theChannelCode.equals("elexpay")) {
	    		ElexPurchase.handleChannelMsg(what, bd);    		
			} 
			else if(theChannelCode.equals("googleplay")) {			
				GooglePurchase.handleChannelMsg(what, bd);			
			}			
		}
	}
	
	private void handleGooglePlayGameServices(int what,Bundle bd) {
		BattleAlert2 mainActivity = BattleAlert2.getInstance();
		// Nothing runs unless the activity and its service object exist and Play services are
		// available; when not connected, every code only logs.
		if(mainActivity != null &&
			mainActivity.theGameServices != null && 
			mainActivity.theGameServices.isAvailable()) {
			if(!mainActivity.theGameServices.isSignedIn()) {
				DeviceHelper.log("the GameServices is not SignedIn!");
			}
			else if(what == 3000) {
				if(mainActivity != null) {
					String strID = bd.getString("msg1");
					String strScore = bd.getString("msg2");
					if(mainActivity.theGameServices != null) {
						try {
							// The score string is parsed as an int, so "1500" is submitted as
							// 1500L, while non-numeric or out-of-range text is swallowed and
							// nothing is sent.
							mainActivity.theGameServices.submitScore(strID, Integer.parseInt(strScore));							
						} catch (Exception e) {}
					}
				}
			}
			else if(what == 3001) {
				String strID = bd.getString("msg1");
				if(mainActivity != null && mainActivity.theGameServices != null) {
					mainActivity.theGameServices.unlockAchievement(strID);					
				}
			}
			else if(what == 3002) {
				if(mainActivity != null && bd != null) {
					String strID = bd.getString("msg1");
					String numSteps = bd.getString("msg2");
					if(mainActivity.theGameServices != null) {
						try {
							// Same parse rule as scores: a step count such as "3" increments by
							// three, and unparsable text is ignored.
							mainActivity.theGameServices.incrementAchievement(strID, Integer.parseInt(numSteps));							
						} catch (Exception e) {}
					}
				}
			}
			else if(what == 3003) {						
				if(mainActivity != null && mainActivity.theGameServices != null) {
					mainActivity.theGameServices.showAchievements();
				}				
			}
			else if(what == 3004) {				
				if(mainActivity != null && mainActivity.theGameServices != null) {
					mainActivity.theGameServices.showLeaderboards();
				}				
			}
			else if(what == 3004) {
				String strID = bd.getString("msg1");				
				if(mainActivity != null && mainActivity.theGameServices != null) {
					mainActivity.theGameServices.showLeaderboard(strID);
				}
			}
			else if(what == 3005) {
				if(mainActivity != null && mainActivity.theGameServices != null) {
					mainActivity.theGameServices.signIn();
				}
			}
		} else {
			DeviceHelper.log("the GameServices is not available!");
		}	
	}
	
	private void initAds() {
		// Built once and reused; the add order sets the order in which every advertiser callback
		// runs.
		if(adsList==null) {
			adsList = new ArrayList<IAdvertiser>();
			//For ads
			adsList.add( new ChartboostImpl());
			adsList.add( new FacebookImpl());
			adsList.add( new InMobiImpl());
			adsList.add( new AdjustImpl());
		}
	}
	
	public void onAdsResume( final Activity context ) {
		initAds();		
		// TalkingDataGA is resumed before the advertisers.
		TalkingDataGA.onResume(context);
		for(IAdvertiser tt : adsList) {
			tt.onResume(context);
		}
	}
	
	public void onAdsPause( final Activity context ) {
		initAds();
    	// TalkingDataGA is paused before the advertisers, matching the order used on resume.
    	TalkingDataGA.onPause(context);
		for(IAdvertiser tt : adsList) {
			tt.onPause(context);
		}
	}
	
	public void onAdsStart( final Activity context ) {
		initAds();
		for(IAdvertiser tt : adsList) {
			tt.onResume(context);
		}
	}
	
	public void onAdsStop( final Activity context ) {
		initAds();
		for(IAdvertiser tt : adsList) {
			tt.onResume(context);
		}
	}
	
	
}
