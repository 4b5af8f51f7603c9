/*
 * Builds requests for the server's user endpoints and sends them with one shared asynchronous HTTP
 * client. Each endpoint method puts its own fields into a new Params, merges in the caller's
 * preset values, and hands off to get or post. Those add version and mode and resolve the full URL
 * from the API type. Results reach the caller only through its response handler.
 */
package com.calrolin.android.user;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.Settings;
import com.calrolin.android.model.Params;
import com.calrolin.android.model.User;

public class UClient {
	protected static final String WEB_BASE="https://web.gameportal.example/";
	protected static final String ACCOUNT_BASE="https://account.gameportal.example/";
	
	protected static final String CHECKUSER_URL = "/user/mobileucheck";
	protected static final String LOGIN_URL = "/user/mobilelogin";
	protected static final String REGISTER_URL = "/user/mobileregister";
	protected static final String USET_URL="/user/mobileuset";
	protected static final String FBURL="/mobile/fblogin";
	/**
	 * Built once when the class loads, so it keeps the language Settings returned at that moment.
	 */
	protected static final String GETPASS_URL=ACCOUNT_BASE+Settings.getLanguage()+"/pass/forgetPassword";
	
	/**
	 * Choose the base URL in getApiUrl.
	 */
	protected static final int WEB_API_TYPE=1;
	protected static final int ACCOUNT_API_TYPE=2;
	/**
	 * One client instance is shared by every request.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	
	protected static void login(String username,String pass,Params preset,AsyncHttpResponseHandler resp){
		Params params=new Params();
		params.addParameter("username", username);
		params.addParameter("password", pass);
		params.merge(preset);
		post(WEB_API_TYPE,LOGIN_URL, params, resp);
	}
	
	protected static void register(String username,String pass,String email,Params preset,AsyncHttpResponseHandler resp){
		Params params=new Params();
		params.addParameter("username", username);
		params.addParameter("password", pass);
		params.addParameter("email", email);
		params.merge(preset);
		post(WEB_API_TYPE,REGISTER_URL, params, resp);
	}
	
	protected static void check(User user,Params preset,AsyncHttpResponseHandler resp){
		Params params=new Params();
		params.addParameter("uid", user.getUid());
		params.addParameter("key", user.getLoginkey());
		params.merge(preset);
		get(WEB_API_TYPE,CHECKUSER_URL, params, resp);
	}
	
	protected static void fbLoginByToken(String fbToken, Params preset, AsyncHttpResponseHandler resp){
		Params params=new Params();
		params.addParameter("token", fbToken);
		params.merge(preset);
		post(WEB_API_TYPE,FBURL, params, resp);
	}
	
	protected static void get(int apitype, String api,Params params,AsyncHttpResponseHandler resp){
		String url=getApiUrl(api, apitype);
		// version and mode are added to every GET request.
		params.addParameter("version", Settings.getVersion());
		params.addParameter("mode", "android");
		client.get(url, params.getAsyncParams(), resp);
		
	}
	
	protected static void post(int apitype, String api,Params params,AsyncHttpResponseHandler resp){
		String url=getApiUrl(api,apitype);
		// version and mode are added to every POST request.
		params.addParameter("version", Settings.getVersion());
		params.addParameter("mode", "android");
		client.post(url, params.getAsyncParams(), resp);
	}
	
	/**
	 * The URL is the chosen base, then the language, then the path. For example, with language
	 * "en", WEB_API_TYPE and LOGIN_URL give the web base followed by "en/user/mobilelogin". Any
	 * other type gives null.
	 */
	private static String getApiUrl(String api,int type){
		String url=null;
		switch (type) {
		case WEB_API_TYPE:
			url=WEB_BASE+Settings.getLanguage()+api;	
			break;
		case ACCOUNT_API_TYPE:
			url=ACCOUNT_BASE+Settings.getLanguage()+api;	
		default:
			break;
		}
		return url;
	}
}
