/*
 * Manages a Facebook session for login: init restores a saved session or creates one, and
 * onClickLogin opens it for read with email permission. The shared status callback waits for the
 * OPENED state, then on a background thread sends the access token to a web endpoint and passes
 * the response to Ulogin.loginString. The static field main remembers the activity that last
 * started a login; if it is a UserLoginPage, it is told to finish. onStart and onStop attach and
 * detach the callback, and onSaveInstanceState stores the session so a later init can restore it.
 */
package com.calrolin.payment.v3.android.user;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.android.utils.L;
import com.calrolin.android.model.Params;

import java.util.Arrays;

public class FBlogin
{
    private static final String FBURL  = "https://web.gamepay.example/mobile/fblogin";
    /**
     * A single shared instance, so that onStop removes the same callback object that onStart and
     * each open request registered.
     */
    private static Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Set by onClickLogin, and by init when it reopens a cached token; read later by the
     * callback's thread.
     */
    static Activity main = null;

    
    private FBlogin(){}
    /**
	 * 初始化FBSession
	 * @param ac
	 * @param savedInstanceState
	 */
	public static void init( Activity ac , Bundle savedInstanceState )
	{
	    Session s = Session.getActiveSession();
	    if ( s == null )
	    {
	        if ( savedInstanceState != null )
	        {
	        	// Restoring can still yield null, which falls through to creating a fresh session
	        	// below.
	        	s = Session.restoreSession( ac , null, statusCallback , savedInstanceState );
	        }
	        
	        if ( s == null )
	        {
	            s = new Session( ac );
	        }
	        
	        Session.setActiveSession( s );

	        // Reopen silently only when a cached token was loaded; a fresh session waits for
	        // onClickLogin. The page that reopens it hears of the login.
	        if ( s.getState().equals( SessionState.CREATED_TOKEN_LOADED ) )
	        {
	            main = ac;
	            s.openForRead( new Session.OpenRequest( ac ).setCallback( statusCallback ).setPermissions( Arrays.asList( "email" ) ).setLoginBehavior( SessionLoginBehavior.SUPPRESS_SSO ));                        
	        }
	    }
	}
	
	
    
	public static void onClickLogin( Activity ac ) 
	{
		// The status callback ends the login on main when it is a UserLoginPage.
		main = ac;
        Session s = Session.getActiveSession();
        if ( s == null )
        {
        	init( ac , null );
        	s = Session.getActiveSession();
        }
        
        // Only a session not yet opened or closed is opened in place; otherwise a new session
        // becomes the active one and is opened instead.
        if ( !s.isOpened() && !s.isClosed() )
        {
	        s.openForRead( new Session.OpenRequest( ac ).setCallback( statusCallback ).setPermissions( Arrays.asList( "email" ) ).setDefaultAudience( SessionDefaultAudience.ONLY_ME ).setLoginBehavior( SessionLoginBehavior.SUPPRESS_SSO ));                            
        }
        else
        {
            Session newSession = new Session( ac );
            Session.setActiveSession( newSession );
            newSession.openForRead( new Session.OpenRequest( ac ).setCallback( statusCallback ).setPermissions( Arrays.asList( "email" ) ).setDefaultAudience( SessionDefaultAudience.ONLY_ME ).setLoginBehavior( SessionLoginBehavior.SUPPRESS_SSO ));                            
        }
	}
	

	protected static void onClickLogout() 
	{
	    Session s = Session.getActiveSession();
	    // Assumes an active session exists; logout ensures this by calling init first. Clearing
	    // the token means the next init will not find a cached token to reopen.
	    if (!s.isClosed()) 
	    {
	    	s.closeAndClearTokenInformation();
	        s.close();
	    }
	}
	
	public static void logout(Activity ac)
	{
		// When temporary users are enabled, logout leaves the Facebook session untouched.
		if(!com.calrolin.payment.v3.Settings.isEnableTmpUser())
		{
			if(Session.getActiveSession() == null)
			{
				init(ac, null);
			}
			
			onClickLogout();
		}
	}

	public static void onStart() 
	{
	    if ( Session.getActiveSession() != null )
	    {
		    Session.getActiveSession().addCallback( statusCallback );
	    }
	}

	public static void onStop() 
	{
	    if ( Session.getActiveSession() != null )
	    {
	    	Session.getActiveSession().removeCallback( statusCallback );	        
	    }
	}

	public static void onSaveInstanceState( Bundle outState ) 
	{
	    Session s = Session.getActiveSession();
	    // The bundle written here is the one init later hands to restoreSession.
	    Session.saveSession( s , outState );	     
	}

	
    static class SessionStatusCallback implements Session.StatusCallback 
    {
        private SessionStatusCallback(){}

        @Override
        public void call( final Session session , SessionState state , Exception exception ) 
        {        	
        	L.d( "session:" + state );
        	// Only the change to OPENED starts a token exchange; a later token update does not.
        	if(state == SessionState.OPENED)
        	{
        		// exchange the Facebook token for a login result off the UI thread
        		new Thread(){
        			@Override
        			public void run() {
        				Params params = new Params();
        				params.addParameter( "token" , session.getAccessToken());
        				// Blocking call with the token as a query parameter; the raw response
        				// string, whatever it is, goes to Ulogin.
        				String s = HttpUtils.getStringFromUrl( FBURL + "?" + params.toUrl() , 10 );
        				Ulogin.loginString( s );
        				// main is read when the request finishes, so a newer onClickLogin decides
        				// which page is finished.
        				if(main instanceof UserLoginPage)
        					((UserLoginPage)main).sendFinishAndLogin();
        			};
        		}.start();
        		
        	}
        }
    }
    
    public static Session getSession()
    {
    	return Session.getActiveSession();
    }
}
