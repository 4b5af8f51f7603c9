/*
 * Wraps a GoogleApiClient built for the Plus and Games APIs around the cocos2d-x host activity, so
 * game code can sign in, post leaderboard scores, unlock or increment achievements and open the
 * achievements and leaderboard screens. Every Games call is guarded by isSignedIn, which only
 * checks the client connection: when it is down, posting methods do nothing and screen methods
 * show a simple dialog. Connection outcomes go back through GooglePurchase.callC as "LOGIN" with
 * "Fail" or "Success:" plus the player id, which getPlayerId also caches under CacheKey. The
 * static helpers turn failed connections and activity result codes into resolution flows or error
 * dialogs.
 */
package com.zalvavex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalvavex.inapp.GooglePurchase;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePlayGameServices 
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	//-----------------------------------------------------------------------------
	//request code to use when launching the resolution activity
	//-----------------------------------------------------------------------------
	public static final int RC_SIGN_IN = 9001;
	//-----------------------------------------------------------------------------
	//request code for the achievements and leaderboards screens
	//-----------------------------------------------------------------------------
	public static final int RC_UNUSED = 5001;
	public static final int RC_RESOLVE = 5000;
	
	/**
	 * Same text as the literal written to BattleAlert2.DialogType before each screen launch and
	 * sign-in.
	 */
	public static final String MyName = "GooglePlayGameServices";
	private GoogleApiClient mGoogleApiClient = null;
	boolean mHardMode = false;
	/**
	 * Key under which getPlayerId stores the current player id through DeviceHelper.setValue.
	 */
	public static final String CacheKey = "BA2_Games_Player_ID";

	private Activity theMainActivity = null;
	/**
	 * The cocos2dx context must be an Activity or the cast throws; building the client does not
	 * connect it, which happens only in signIn or onConnectionSuspended.
	 */
	public GooglePlayGameServices() {
		theMainActivity = (Activity) Cocos2dxActivity.getContext();
		mGoogleApiClient = new GoogleApiClient.Builder(theMainActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
	}
	/**
	 * Any status other than SUCCESS (missing, outdated or disabled services) counts as
	 * unavailable.
	 */
	public boolean isAvailable(){
		// Check for Google Play Services
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(theMainActivity);
		return (status == ConnectionResult.SUCCESS);
	}
	
	/**
	 * Fire-and-forget: the pending result is not observed, and a score sent while disconnected is
	 * dropped rather than queued.
	 */
	public void submitScore(String leaderboardID,long score) {
		Log.d("debug","Submit score " + score + " to " + leaderboardID);
		if(isSignedIn()) {
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, score);
		}
	}
	//=============================================================================
	public void unlockAchievement(String achievementID) {		
		Log.d("debug","unlockAchievement:" + achievementID);		
			if(isSignedIn()) {			
				Games.Achievements.unlock(mGoogleApiClient, achievementID);												
			}
	}
	//=============================================================================
	public void incrementAchievement(String achievementID,int numSteps) {
		Log.d("debug","incrementAchievement:" + achievementID + " by " + String.valueOf(numSteps));
		if(isSignedIn()) {
			Games.Achievements.increment(mGoogleApiClient, achievementID, numSteps);
		}
	}
	//=============================================================================
	public void showAchievements() {
		if(isSignedIn()) {
			BattleAlert2.DialogType = "GooglePlayGameServices";
			theMainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),RC_UNUSED);
		} else {
			Dialog dialog = makeSimpleDialog(theMainActivity,theMainActivity.getString(R.string.achievements_not_available));
			dialog.show();
		}
	}
	//=============================================================================
	public void showLeaderboards() {
		if(isSignedIn()) {
			BattleAlert2.DialogType = "GooglePlayGameServices";
			theMainActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), RC_UNUSED);
		} else {
			Dialog dialog = makeSimpleDialog(theMainActivity,theMainActivity.getString(R.string.leaderboards_not_available));
			dialog.show();
		}
	}
	//=============================================================================
	public void showLeaderboard(String leaderboardID) {
		// A null or empty id falls back to the screen listing all leaderboards.
		if(TextUtils.isEmpty(leaderboardID)){
			showLeaderboards();
		} else {
			if(isSignedIn()) {
				BattleAlert2.DialogType = "GooglePlayGameServices";
				theMainActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,leaderboardID), RC_UNUSED);
			} else {
				Dialog dialog = makeSimpleDialog(theMainActivity,theMainActivity.getString(R.string.leaderboards_not_available));
				dialog.show();			
			}
		}
	}
	/**
	 * Signed-in means only that the client is connected; a null client counts as signed out.
	 */
	public boolean isSignedIn() {
		Log.d("debug","check if is Signed In");
		return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
	}
	//=============================================================================
	public void signIn() {		
		if(!isAvailable()) {
			Toast.makeText(theMainActivity,"Sign in with Google is not available!",
					Toast.LENGTH_SHORT).show();
		} else {
			Log.d("debug","GoogleApiClient. try signIn");
			BattleAlert2.DialogType = "GooglePlayGameServices";
			
			// When already connected, onConnected(null) is called directly so the native side gets
			// a fresh "LOGIN" success without reconnecting; otherwise connect() answers
			// asynchronously through onConnected or onConnectionFailed.
			if(!mGoogleApiClient.isConnected())
				mGoogleApiClient.connect();
			else
				onConnected(null);
		}
	}
	public void signOut() {
		Log.d("debug","GoogleApiClient. try signOut");
		Games.signOut(mGoogleApiClient);
		// Disconnect is skipped when the client is not connected.
		if(mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The resolution activity, if started, reports back to the host activity's
		// onActivityResult under RC_SIGN_IN; "Fail" is sent to the native side in every case, even
		// when a resolution is under way.
		resolveConnectionFailure(theMainActivity,
				mGoogleApiClient, result,
				RC_SIGN_IN, theMainActivity.getString(R.string.signin_other_error));
		GooglePurchase.callC("LOGIN","Fail");
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// The connection hint is ignored, so the null passed from signIn is harmless; a null id
		// becomes "???" so the message always reads "Success:" followed by some id.
		String id = getPlayerId();
		if(id==null) {
			Log.w("debug","Games.Players.getCurrentPlayer() is NULL!");
			id = "???";
		}

		GooglePurchase.callC("LOGIN","Success:"+id);
	}
	//-----------------------------------------------------------------------------
	// Get the Games ID for the current signed in player and store it under CacheKey.
	// Callers must be able to handle a NULL return value.
	//-----------------------------------------------------------------------------
	public String getPlayerId() {		
		// Besides returning the id, a non-null player overwrites the cached value under CacheKey;
		// a null player leaves the cache untouched.
		String id = null;
		if(Games.Players!=null) {
			Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
			if(player != null) {
				String name = player.getDisplayName();
				id = player.getPlayerId();
				Log.e("debug","CurrentPlayer:" + name + ", id=" + id);
				DeviceHelper.setValue(CacheKey, id);
			}
		}
		return id;
	}
	
	/**
	 * Reconnects at once whatever the cause code.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		// The connection has been interrupted.
		mGoogleApiClient.connect(); // attempt to reconnect
	}
	//-----------------------------------------------------------------------------
	public static void showActivityResultError(Activity activity,int requestCode,
                                               int actResp,int errorDescription) {
		// Three Games result codes get fixed messages; any other code builds the standard dialog
		// from the current Play services status, and when that yields none, for example because
		// services report SUCCESS, the errorDescription string resource is shown instead.
		if(activity == null) {
			Log.e("debug","*** No Activity. Can't show failure dialog!");									
		} else {
			Dialog errorDialog = null;
			switch(actResp) {
				case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
					errorDialog = makeSimpleDialog(activity,activity.getString(R.string.app_misconfigured));
					break;
					
				case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
					errorDialog = makeSimpleDialog(activity,activity.getString(R.string.sign_in_failed));
					break;
					
				case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
					errorDialog = makeSimpleDialog(activity,activity.getString(R.string.license_failed));
					break;
					
				default:
				{ 
					int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
					errorDialog = GooglePlayServicesUtil.getErrorDialog(error, activity,requestCode, null);
					if (errorDialog == null) {
						// get fallback dialog
						Log.e("debug","No standard error dialog available. Making fallback dialog.");
				        errorDialog = makeSimpleDialog(activity,activity.getString(errorDescription));
					}
				} 
				break;
			}
			errorDialog.show();
		}		
	}
    /**
     * One OK button with a null listener, which just dismisses; the caller must show the dialog.
     */
    public static Dialog makeSimpleDialog(Activity activity,
    		String text) {
    	return (new AlertDialog.Builder(activity)).setMessage(text)
            .setNeutralButton(android.R.string.ok, null).create();    	    	
    }    
	/**
	 * Returns true only when a resolution activity was launched; showing an error dialog or
	 * retrying connect after a send failure both return false.
	 */
	public static boolean resolveConnectionFailure(Activity activity,
			GoogleApiClient client, ConnectionResult result, int requestCode,
			String fallbackErrorMessage) {
		boolean resolved = false;
		if (result.hasResolution()) {
			try {				
				result.startResolutionForResult(activity, requestCode);
				resolved = true;
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				client.connect();
			}
		} else {
			// not resolvable... so show an error message
			int errorCode = result.getErrorCode();
			// Not resolvable: the built-in dialog for the error code is preferred, and
			// fallbackErrorMessage is used only when none exists for that code.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,activity,requestCode);
			if (dialog != null) {
				dialog.show();
			} else {
				// no built-in dialog: show the fallback error message
				makeSimpleDialog(activity, fallbackErrorMessage).show();
			}
		}
		return resolved;
	}	
}
