/*
 * Drives Facebook login through the SDK's single active Session and, once a session opens,
 * exchanges its access token for a UserCore login. init creates or restores that session and opens
 * it at once when a cached token was loaded. onClickLogin opens it for read with the email
 * permission and records the activity, so the shared callback can show a toast and notify a
 * UserPage. The host activity forwards onStart, onStop and onSaveInstanceState, so the callback is
 * attached only while the activity is started and the session is kept across recreation.
 */
package com.calrolin.android.user;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.calrolin.android.model.User;
import com.calrolin.android.utils.L;

import java.util.Arrays;

public class FBlogin {
	/**
	 * Stays null until onClickLogin runs, and until then the callback shows no toast.
	 */
	static Activity main = null;
	private static Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	
	/**
	 * empty construct , can't be  use
	 */
	private FBlogin() {

	}

	/**
	 * init facebook login
	 * 
	 * @param act
	 * @param savedInstanceState
	 */
	public static void init(Activity act, Bundle savedInstanceState) {
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// Only when there is no active session: a saved one is restored from the bundle first, and
		// otherwise a new one is created.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(act, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(act);
			}
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a cached token exists, so the session is opened right
			// away without waiting for a click.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(act)
						.setCallback(statusCallback)
						.setPermissions(Arrays.asList("email"))
						.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO));
			}
		}
	}
	
	
	
	/**
	 * when the activity call onClick login
	 * @param act
	 */
	public static void onClickLogin(Activity act) {
		main = act;
		Session session = Session.getActiveSession();
		// init is reused to create the session when none exists yet.
		if (session == null) {
			init(act, null);
			session = Session.getActiveSession();
		}

		// A session that is neither opened nor closed is opened directly; an open or closed one is
		// replaced by a new active session, which is then opened.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(act)
					.setCallback(statusCallback)
					.setPermissions(Arrays.asList("email"))
					.setDefaultAudience(SessionDefaultAudience.ONLY_ME)
					.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO));
		} else {
			session = new Session(act);
			Session.setActiveSession(session);
			session.openForRead(new Session.OpenRequest(act)
					.setCallback(statusCallback)
					.setPermissions(Arrays.asList("email"))
					.setDefaultAudience(SessionDefaultAudience.ONLY_ME)
					.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO));
		}
	}

	/**
	 * when click logout button
	 */
	protected static void onClickLogout() {
		Session session = Session.getActiveSession();
		// An active session must exist; logout makes sure of this by calling init first. Clearing
		// the token means init will not open the session on its own next time.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			session.close();
		}
	}

	//logout, initializing the session first if there is none
	public static void logout(Activity act){
		if(Session.getActiveSession()==null){
			init(act, null);
		}
		FBlogin.onClickLogout();
	}
	
	public static void onStart(){
		if(Session.getActiveSession()!=null){
			// Paired with onStop, so the shared callback is registered only while the activity is
			// started.
			Session.getActiveSession().addCallback(statusCallback);
		}
	}
	
	public static void onStop(){
		if(Session.getActiveSession()!=null){
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}
	
	public static void onSaveInstanceState(Bundle outState) {
		 Session session = Session.getActiveSession();
		 Session.saveSession(session, outState);
	}
	
	
	public static Session getSession(){
		return Session.getActiveSession();
	}
	
	/**
	 * session call back when login or out
	 *
	 */
	static class SessionStatusCallback implements Session.StatusCallback {
		private SessionStatusCallback() {
		}

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			L.v("session:"+state);
			// Only an opened session starts the server login; other state changes are just logged.
			if(session.isOpened()){
				UserCore.doLoginByToken(session.getAccessToken(), new LoginHandler() {
					@Override
					public void onUserLogin(User user, Status status) {
						// A UserPage host is told that the Facebook flow ended, whatever the
						// status, before the toast is shown.
						if(main instanceof UserPage){
							((UserPage) main).fbFinish();
						}
						if(main!=null){
							if(status==Status.Success){
								Toast.makeText(main, "Login Success", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(main, "Login fail", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		}
	}
}
