/*
 * Manages an app's account session against a remote user service. init loads a cached user from
 * SharedPreferences and revalidates it, while login, register, edit, bind and temporary-user calls
 * run HTTP requests on background threads. Each worker thread writes the shared static user and
 * msg fields, then posts a message code to a Handler that reads those fields and invokes the
 * registered UserCallback or a bind or temp listener. init must run first because every
 * preference, resource and package-name lookup goes through the stored context.
 */
package com.calrolin.payment.v3.android.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.calrolin.payment.v3.Settings;
import com.calrolin.payment.v3.Tracker;
import com.calrolin.payment.v3.android.xa.Autoxa;
import com.calrolin.payment.v3.android.xa.XA;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.User;
import com.calrolin.android.utils.Base64;
import com.calrolin.android.utils.Base64DecoderException;
import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.payment.v3.utils.Futil;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.NetUtil;
import com.calrolin.android.model.Params;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /user/login 登录逻辑
 */
public class Ulogin {

	/**
	 * Every endpoint below is this base, then the language code, then a path.
	 */
	private static final String BASE_URL = "https://pay.example/";

	private static final String LOGIN_URL_EXT = "/user/mobilelogin";
	private static final String REGISTER_URL_EXT = "/user/mobileregister";
	private static final String EDIT_URL_EXT  = "/user/mobileedit";
	private static final String SET_OTHER_EXT = "/user/mobileuset";
	private static final String GETPASS_EXT = "/user/ajaxSendGetPassEmail";
	private static final String CHECKUSER_EXT = "/user/mobileucheck";
	private static final String TMPUSER_EXT = "/mobile/registertmp";
	private static final String BINDUSER_EXT = "/mobile/resetuser";

	/**
	 * These are static finals, so the language is read once when the class initializes; a later
	 * change in Settings does not alter these URLs.
	 */
	private static final String LOGIN_URL = BASE_URL+ Settings.getLanguage()+LOGIN_URL_EXT;
	private static final String REGISTER_URL = BASE_URL+Settings.getLanguage()+REGISTER_URL_EXT;
	private static final String EDIT_URL = BASE_URL+Settings.getLanguage()+EDIT_URL_EXT;
	private static final String SET_OTHER = BASE_URL+Settings.getLanguage()+SET_OTHER_EXT;
	private static final String GETPASS = BASE_URL+Settings.getLanguage()+GETPASS_EXT;
	private static final String CHECKUSER = BASE_URL+Settings.getLanguage()+CHECKUSER_EXT;
	private static final String TMPUSER = BASE_URL+Settings.getLanguage()+TMPUSER_EXT;
	private static final String BINDUSER = BASE_URL+Settings.getLanguage()+BINDUSER_EXT;

	/**
	 * Set by init; until then getShare and setShare only log an error, and getShare returns null.
	 */
	private static Context context = null;
	protected static UserCallback callback = null;
	/**
	 * Shared by every worker thread and both handlers; null means no one is logged in, and the
	 * handlers use it to choose between success and failure callbacks.
	 */
	protected static User user = null;
	/**
	 * Reset to true by init; gates password saving in uLogin and the preference write in uEdit.
	 */
	protected static boolean saveuser = true;

	/**
	 * Overwritten by failing operations and handed to failure callbacks; success never clears it,
	 * so it can hold an older error.
	 */
	protected static ErrorMsg msg = new ErrorMsg();
	
	/**
	 * Message codes for handler; GETTEMP and BIND go to bindhandler instead.
	 */
	private static final int LOGIN = 1;
	private static final int REGISTER = 2;
	private static final int EDIT = 3;
	private static final int CHECK = 4;
	private static final int INIT = 5;

	private static final int GETTEMP = 10;
	private static final int BIND = 11;

	/**
	 * cookie key for save latest login username and password
	 */

	private static final String USERPACK = "com.zalvavex.payment.v3.login";
	/**
	 * Preference names; the key actually stored is the name plus the package name (see getShare).
	 */
	private static final String CURRENTUSER = "currentloginuser";
	private static final String FIRSTFLAG = "firstflag";
	/**
	 * Promotion source set by setSrc and sent as "spread" by setOther.
	 */
	private static String srcgame = null;

	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class, so
	 * callbacks run on that thread, which must have a Looper.
	 */
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// A null user after uLogin means failure, and msg then carries the reason.
			case LOGIN:
				if(user!=null)
					callback.onLoginSuccess(user);
				else
					callback.onLoginFailed(Ulogin.msg);
				break;
			case REGISTER:
				if(user!=null)
					callback.onRegisterSuccess(user);
				else
					callback.onRegisterFailed(Ulogin.msg);
				break;
			case EDIT:
				// Reports the user that uEdit stored locally; the server response is never
				// consulted.
				callback.onEditUserInfo(getCurrentLoginUser());
				break;
			case CHECK:
				if(user!=null)
					callback.onCheckUser(true);
				else
					callback.onCheckUser(false);
				break;
			// Posted once startup checks finish; the tracking log goes out before onInitFinish so
			// it sees any restored user.
			case INIT:
				sendXa();
				callback.onInitFinish();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 初始化
	 * @param c 程序 c
	 * @param call 回调
	 */
	public static void init(Context c, UserCallback call){
		// Context and callback are stored before getInitUser because the cache read and the worker
		// threads need them.
		context = c;
		callback = call;
		saveuser = true;
		getInitUser();
	}
	private static boolean isInited(){
		return context!=null && callback!=null;
	}


	/**
	 * 检查本地是否登录信息
	 */
	private static void getInitUser(){
		// A non-empty cached JSON is parsed and revalidated with the server; otherwise a temporary
		// account may be fetched. Both paths end by posting INIT.
		String userStr = getShare(USERPACK, CURRENTUSER);
		if(!Cutil.checkNull(userStr)){
			user = User.getByJsonStr(userStr);
			checkUser();
			L.v("user get from cache");
		}else{
			checkTmpUser();
			user = null;
		}
	}
	private static void checkTmpUser(){
		new Thread(){
			@Override
			public void run() {
				// A temp account is fetched only when no last username is stored; INIT is posted
				// either way.
				if(Cutil.checkNull(loadUsername())){
					L.d("To get temp user");
					getTmpUser();
				}
				handler.sendEmptyMessage(INIT);
			}
		}.start();
	}

	/**
	 * 检查 user是否有效（主要为已登录用户获取最新数据）
	 * @param u
	 */
	public static void checkUser(User u){
		// A null user posts nothing, so onCheckUser never fires for it.
		if(u == null)
			return;
		new Thread(){
			@Override
			public void run() {
				uCheck(u);
				// CHECK reports on the shared user field after uCheck, not on u itself.
				handler.sendEmptyMessage(CHECK);
			}
		}.start();
	}
	/**
	 * 检查 user是否有效（主要为已登录用户获取最新数据）
	 * @param u
	 */
	@Deprecated
	public static void checkUser(final User u,final CheckUserListener l){
		if(u == null)
			return;
		new Thread(){
			@Override
			public void run() {
				// This variant calls the listener directly on the worker thread, not through the
				// handler.
				uCheck(u);
				if(user!=null){
					l.onCheckUser(true);
				}else{
					l.onCheckUser(false);
				}
			}
		}.start();
	}
	private static void checkUser(){
		new Thread(){
			@Override
			public void run() {
				// CHECK is posted before INIT, so onCheckUser precedes onInitFinish.
				if(user!=null){
					uCheck(user);
					handler.sendEmptyMessage(CHECK);
				}
				handler.sendEmptyMessage(INIT);
			}
		}.start();
	}
	/**
	 * Sends uid, key and source as a GET query. Three outcomes: no response keeps the cached user,
	 * the literal "false" logs out, and anything else replaces the user and its cached JSON; an
	 * unparsable body logs out and sets msg type 102.
	 */
	private static void uCheck(User u){
		if(u==null)
			return;
		Params p = new Params();
		p.addParameter("uid", u.getUid());
		p.addParameter("key", u.getLoginkey());
		p.addParameter("source", getUserApp());
		
		String result = HttpUtils.getStringFromUrl(CHECKUSER+"?"+p.toUrl(), 10);
		// Unanswered (no network): the cached user stays.
		if(result==null)
			return;
		if(result.equals("false")){
			logout();
		}else{
			user = User.getByJsonStr(result);
			if(user!=null)
				setShare(USERPACK, CURRENTUSER, user.toJsonStr());
			if(user==null){
				logout();
				Ulogin.msg = new ErrorMsg();
				Ulogin.msg.setType(102);
				Ulogin.msg.setCode("-1");
				Ulogin.msg.setMessage("Username or Password is Wrong");
			}	
		}
	}


	/**
	 * 打开登录页面
	 */
	public static void goLogin(){
		// Requires init; the login page is started from the stored context.
		if(isInited()){
			Intent intent = new Intent(context, UserLoginPage.class);
			context.startActivity(intent);
		}else{
			L.w("Ulogin has not inited!");
		}
	}
	/**
	 * 自动登录(带页面跳转)，已经登录则回调onLoginSuccess
	 */
	public static void autoLogin(){
		// With a user already in memory, LOGIN is posted, so onLoginSuccess fires without a
		// network call.
		if(isInited()){
			if(getCurrentLoginUser()!=null)
				handler.sendEmptyMessage(LOGIN);
			else
				goLogin();
		}else{
			L.w("Ulogin has not inited!");
		}
	}

	/**
	 * 用户登录
	 * 
	 * @param username
	 *            用户名 邮箱
	 * @param password
	 *            密码 原始字符串
	 * @return 已发起登录 or 用户名或密码为空
	 */
	public static boolean login(final String username, final String password) {
		// When Cutil.checkNull flags the inputs, failure is reported synchronously with code
		// -10000 and no thread starts.
		if (Cutil.checkNull(username, password)) {
			if(callback!=null)
				callback.onLoginFailed(new ErrorMsg("-10000", "Empty Params"));
			return false;
		} else {
			new Thread() {
				@Override
				public void run() {
					uLogin(username, password);
					handler.sendEmptyMessage(LOGIN);
				}
			}.start();
			return true;
		}
	}

	/**
	 * POSTs username, password and source. On a parsed user it caches the JSON, sets the
	 * first-login flag and remembers the username; a null response sets a 404 network-timeout msg
	 * and leaves user unchanged.
	 */
	protected static void uLogin(String username, String password){
		Params p = new Params();
		p.addParameter("username", username);
		p.addParameter("password", password);
		p.addParameter("source", getUserApp());

		String result = HttpUtils.postRequest(LOGIN_URL, p.getMap(), 10);
		if (result != null) {

			user = User.getByJsonStr(result);

			if(user!=null){
				setShare(USERPACK, CURRENTUSER, user.toJsonStr());
				setShare(USERPACK, FIRSTFLAG, "true");
				saveUsername(username);
			}
			// Only temp accounts keep their password; for a regular account an empty value
			// overwrites any stored temp password.
			if(saveuser && user!=null){
				if(user.isTempUser()){
					savePassword(password);
				}else{
					savePassword("");
				}
			}
			// Both analytics calls do nothing when user is null.
			loguser();
			sendXa();
			// A response that does not parse into a user counts as wrong credentials: logout
			// clears the cache and msg gets type 102 with a localized text.
			if(user==null){
				logout();
				Ulogin.msg = new ErrorMsg();
				Ulogin.msg.setType(102);
				Ulogin.msg.setCode("-1");
				Ulogin.msg.setMessage(ClassUtil.getResourceString(context, "user_nameorpasswrong"));
			}
		}else{
			msg = new ErrorMsg("404", ClassUtil.getResourceString(context, "sys_network_timeout"), 0);
		}
	}


	/**
	 * 用户注册
	 * 
	 * @param username
	 *            用户名
	 * @param email
	 *            邮箱
	 * @param password
	 *            密码原始字符串
	 * @return 已发起注册 or 参数错误
	 */
	public static boolean register(final String username, final String email, final String password) {
		// Unlike login, empty input returns false without calling any callback.
		if (Cutil.checkNull(username, email, password)) {
			return false;
		} else {
			new Thread() {
				@Override
				public void run() {
					uRegister(username, email, password);
					handler.sendEmptyMessage(REGISTER);
				}
			}.start();
			return true;
		}
	}
	protected static void uRegister(String username, String email, String password){
		// Repeats the check because subclasses and package callers can reach this without going
		// through register.
		if (Cutil.checkNull(username, email, password)) {
		}else{
			Params p = new Params();
			p.addParameter("username", username);
			p.addParameter("email", email);
			p.addParameter("password", password);
			p.addParameter("source", getUserApp());

			String result = HttpUtils.postRequest(REGISTER_URL, p.getMap(), 10);
			if (result != null) {
				user = User.getByJsonStr(result);

				if(user!=null){
					setShare(USERPACK, CURRENTUSER, user.toJsonStr());
					saveUsername(username);
					if(user.isTempUser()){
						savePassword(password);
					}
				}
				// Sends profile extras after account creation; it returns at once when user is
				// null.
				setOther(user);
				loguser();
				if(user==null){
					logout();
					Ulogin.msg = new ErrorMsg();
					try {
						// A failed registration body is expected to carry error_code and
						// error_description; if either is missing, a generic localized message
						// with code -1 is used.
						JSONObject j = new JSONObject(result);
						Ulogin.msg.setType(101);
						msg.setCode(j.getString("error_code"));
						msg.setMessage(j.getString("error_description"));
					} catch (JSONException e) {
						e.printStackTrace();
						Ulogin.msg.setType(101);
						Ulogin.msg.setCode("-1");
						Ulogin.msg.setMessage(ClassUtil.getResourceString(context, "user_register_failed"));
					}
				}
			}else{
				msg = new ErrorMsg("404", ClassUtil.getResourceString(context, "sys_network_timeout"), 0);
			}
		}
	}
	/**
	 * Optional fields are added only when non-empty, so a missing phone or country is omitted
	 * rather than sent blank. The response is ignored.
	 */
	private static void setOther(User u){
		if(u==null)
			return;

		Params p = new Params();
		p.addParameter("uid", u.getUid());
		String country = getUserLocal();
		if(!Cutil.checkNull(country))
			p.addParameter("country", country);
		String phone = getUserPhone();
		if(!Cutil.checkNull(phone))
			p.addParameter("mobile", phone);

		String app = getUserApp();
		if(!Cutil.checkNull(app))
			p.addParameter("source", app);

		String src = getSrc();
		if(!Cutil.checkNull(src))
			p.addParameter("spread",src);

		HttpUtils.getStringFromUrl(SET_OTHER+"?"+p.toUrl(), 10);
	}


	/**
	 * 编辑用户信息，参数或当前用户为空则返回false；与当前用户相同则不做任何处理
	 * @param u
	 * @return
	 */
	public static boolean edit(final User u){
		// Returns false when u or the current user is missing, and true with no request when u
		// equals the current user.
		if(Cutil.checkNull(u,getCurrentLoginUser()))
			return false;
		if(getCurrentLoginUser().equals(u))
			return true;
		new Thread(){
			@Override
			public void run() {
				uEdit(u);
				handler.sendEmptyMessage(EDIT);
			}
		}.start();
		return true;
	}
	/**
	 * Applies the edit locally first; the POST result is ignored, so a server rejection does not
	 * revert the cached user.
	 */
	protected static void uEdit(User user){
		if(Cutil.checkNull(user))
			return;
		Params p = new Params();
		p.addParameter("username", user.getUsername());
		p.addParameter("nickname", user.getNickname());
		p.addParameter("email", user.getEmail());
		p.addParameter("gender", user.getGender());
		p.addParameter("icon", user.getAvatar());
		p.addParameter("key", user.getLoginkey());

		// Password change fields are sent only when both are present.
		if(user.getOldpassword()!=null && user.getNewpassword()!=null){
			p.addParameter("oldpassword", user.getOldpassword());
			p.addParameter("newpassword", user.getNewpassword());
		}
		// Cleared before caching so the passwords are not stored in the cached JSON or sent on a
		// later edit.
		user.setOldpassword(null);
		user.setNewpassword(null);

		if(saveuser)
			setShare(USERPACK, CURRENTUSER, user.toJsonStr());
		Ulogin.user = user;
		
		HttpUtils.postRequest(EDIT_URL, p.getMap(), 10);
	}

	/**
	 * Fire-and-forget: no callback reports whether the email was sent.
	 */
	public static void getPass(final String username){
		if(Cutil.checkNull(username))
			return ;
		new Thread(){
			@Override
			public void run() {
				Params p = new Params();
				p.addParameter("username", username);

				HttpUtils.postRequest(GETPASS, p.getMap(), 10);
			}
		}.start();
	}


	/**
	 * 获取当前登录的用户
	 * @return null if no one has logined
	 */
	public static User getCurrentLoginUser(){
		return user;
	}



	/**
	 * 是否登录判断
	 * @return
	 */
	public static boolean isLogin(){
		return !(user==null);
	}

	/**
	 * Clears the in-memory user and the cached JSON but keeps the last username and password; also
	 * logs out of FBlogin when the context is an Activity. Returns the user that was logged in, or
	 * null.
	 */
	public static User logout(){
		User tmp = user;
		user = null;
		setShare(USERPACK, CURRENTUSER, "");
		if(context instanceof Activity)
			FBlogin.logout((Activity) context);
		return tmp;
	}
	/**
	 * Each call re-checks user because another thread may log out between calls.
	 */
	private static void loguser(){
		if(user!=null)
			new Thread(){
				@Override
				public void run() {
					if(user!=null)
					XA.update("web337", user.getIdentify_id(), "equip", "mobile");
					if(user!=null)
					XA.action("web337", user.getIdentify_id(), "visit", "");
					// Dots in the package name become underscores, e.g. "com.a.b" gives
					// "playgame.com_a_b".
					if(user!=null)
					XA.action("web337", user.getIdentify_id(), "playgame."+getUserApp().replace(".", "_"), "");
				}
			}.start();
	}
	
	/**
	 * 设置用户推广来源
	 * @param src
	 */
	public static void setSrc(String src){
		srcgame = src;
	}
	/**
	 * 获取用户 推广来源 
	 * @return
	 */
	public static String getSrc(){
		return srcgame;
	}
	
	/**
	 * This key survives logout; it drives temp-user creation and credential prefill.
	 */
	protected static void saveUsername(String name){
		setShare(USERPACK, "lastusername", name);
	}
	protected static String loadUsername(){
		return getShare(USERPACK, "lastusername");
	}
	protected static void savePassword(String pass){
		// Stores the Base64 of the password's default-charset bytes; loadPassword reverses it and
		// returns null when the value is empty or fails to decode.
		String npass = Base64.encode(pass.getBytes());
		setShare(USERPACK, "lastpassword", npass);
	}
	protected static String loadPassword(){
		String s = null;
		String share = getShare(USERPACK, "lastpassword");
		if(!Cutil.checkNull(share))
			try {
				s = new String(Base64.decode(share));
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
		return s;
	}

	@Deprecated
	public static interface CheckUserListener{
		void onCheckUser(boolean b);
	}
	public static interface TmpUserListener{
		void onGotUser(String username,String password);
		void onGotUserFailed();
	}
	public static interface BindUserListener{
		void onBindSuccess(User u);
		void onBindFailed(ErrorMsg msg);
	}


	/**
	 * 获取本地临时用户（如果没有则获取一个新的保存到本地）
	 * @param l
	 */
	public static void getTmpUserNameAndPassword(TmpUserListener l){
		// One static listener slot: a second call replaces it before the first thread finishes,
		// and the earlier listener is never called.
		tmpUserListener = l;
		new Thread(){
			public void run() {
				getTmpUser();
				bindhandler.sendEmptyMessage(GETTEMP);
			};
		}.start();
	}
	/**
	 * 获取临时用户并直接登录，可通过getCurrentLoginUser()获取当前登录用户
	 */
	public static void getTmpUserAndLogin(){
		new Thread(){
			public void run() {
				getTmpUser();
				// Logs in only when both a username and a password are stored; LOGIN is posted
				// regardless, so missing credentials reach onLoginFailed.
				if(!(Cutil.checkNull(loadUsername(),loadPassword()))){
					uLogin(loadUsername(), loadPassword());
				}
				handler.sendEmptyMessage(LOGIN);
			};
		}.start();
	}
	/**
	 * get local tmp user ,and create when need
	 */
	private static void getTmpUser(){
		// Runs only when temp users are enabled and no username is stored (an empty stored name
		// counts as present); a saved response file is reused before asking the server.
		if(isTmpUserEnable() && loadUsername()==null){
			File installation = new File(context.getFilesDir(), "ELEX337MOBILETEMPUSER");
			if(installation.exists()){
				try {
					L.d("Tmp user has bean create");
					String result = Futil.readFile(installation);
					setTmpUser(result);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				L.d("Create tmp user");
				createTmpUser();
			}
		}
	}

	private static void createTmpUser(){
		Params p = new Params();
		p.addParameter("source", getUserApp());
		if(NetUtil.getMac(context)!=null)
			p.addParameter("mac",NetUtil.getMac(context));
		
		// GET with source and, when available, the MAC address, with a longer timeout than the
		// other requests; the literal "ERROR" or no response leaves nothing saved.
		String result = HttpUtils.getStringFromUrl(TMPUSER+"?"+p.toUrl(), 30);
		if(result!=null && !result.equals("ERROR"))
			setTmpUser(result);
	}
	/**
	 * Expects JSON with username and password and saves both. The file is written only when
	 * absent, so the first response is kept; a parse failure saves nothing.
	 */
	private static void setTmpUser(String result){
		JSONObject tmp;
		try {
			tmp = new JSONObject(result);
			String username = tmp.getString("username");
			String password = tmp.getString("password");
			saveUsername(username);
			savePassword(password);
			File installation = new File(context.getFilesDir(), "ELEX337MOBILETEMPUSER");
			if(!installation.exists())
				Futil.writeFile(installation, result);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	private static TmpUserListener tmpUserListener = null;
	private static BindUserListener bindUserListener = null;

	public static void bindUser(final User u,final String username,final String email,final String password,BindUserListener l){
		// Like tmpUserListener, a single static slot replaced by each call.
		bindUserListener = l;
		new Thread(){
			public void run() {
				bind(u,username, email, password);
				bindhandler.sendEmptyMessage(BIND);
			};
		}.start();
	}
	/**
	 *  绑定用户
	 */
	public static void bindUser(){
		// Opens the bind page only for a logged-in temp user and only after init; otherwise it
		// does nothing or just logs.
		if(getCurrentLoginUser()!=null && getCurrentLoginUser().isTempUser()){
			if(isInited()){
				Intent intent = new Intent(context, UserBindPage.class);
				context.startActivity(intent);
			}else{
				L.w("Ulogin has not inited!");
			}
		}
	}
	/**
	 * Turns temp account u into a real one. On success it logs in with the new credentials, which
	 * replaces user and the cache, then sends profile extras. On a rejection msg gets type 0 and
	 * the server's code. With no response, or when u is not a temp user, nothing changes.
	 */
	protected static void bind(User u,String username,String email,String password){
		if(u!=null && u.isTempUser()){
			Params p = new Params();
			p.addParameter("uid", u.getUid());
			p.addParameter("key", u.getLoginkey());
			p.addParameter("username", username);
			p.addParameter("email", email);
			p.addParameter("password", password);
			p.addParameter("source", getUserApp());

			String result = HttpUtils.postRequest(BINDUSER, p.getMap(), 20);
			if(result!=null){
				User realu = User.getByJsonStr(result);
				if(realu==null){
					msg = new ErrorMsg();
					try {
						JSONObject j = new JSONObject(result);
						msg.setType(0);
						msg.setCode(j.getString("error_code"));
						msg.setMessage(j.getString("error_description"));
					} catch (JSONException e) {
						e.printStackTrace();
						msg.setCode("-1");
						msg.setMessage(ClassUtil.getResourceString(context, "user_register_failed"));
					}
				}else{
					uLogin(username, password);
					setOther(realu);
				}
			}
		}
	}
	/**
	 * Bind success is judged by the state after bind: the current user is no longer a temp
	 * account.
	 */
	private static Handler bindhandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case BIND:
				// If no user is logged in, neither listener method fires.
				if(getCurrentLoginUser()!=null && getCurrentLoginUser().isTempUser()){
					if(bindUserListener!=null)
						bindUserListener.onBindFailed(Ulogin.msg);
				}else{
					if(bindUserListener!=null && getCurrentLoginUser()!=null)
						bindUserListener.onBindSuccess(getCurrentLoginUser());
				}
				break;
			case GETTEMP:
				// Reports whatever credentials are stored, whether they came from a temp account
				// or an earlier login.
				if(Cutil.checkNull(loadUsername())){
					if(tmpUserListener!=null)
						tmpUserListener.onGotUserFailed();
				}else{
					if(tmpUserListener!=null)
						tmpUserListener.onGotUser(loadUsername(), loadPassword());
				}
				break;
			}
		};
	};
	
	public static boolean isTmpUserEnable(){
		return Settings.isEnableTmpUser();
	}
	
	public static boolean isFirstIn(){
		// True only when the first-login flag was never set, no user is cached, and either no
		// username or a stored password exists; after any successful uLogin the flag makes this
		// false.
		return Cutil.checkNull(getShare(USERPACK, FIRSTFLAG)) &&
				Cutil.checkNull(getShare(USERPACK, CURRENTUSER)) &&
				(Cutil.checkNull(loadUsername()) || !Cutil.checkNull(loadPassword()));
	}
	/**
	 * 获取上次登录用户的用户名和密码
	 * @return
	 */
	public static String[] getLastLoginUsernameAndPassword(){
		String name = loadUsername();
		String pass = loadPassword();
		return new String[]{name,pass};
	}

	protected static String getShare(String pack,String name){
		String s = null;
		if(context==null)
			L.e("App Context is Null!");
		else{
			SharedPreferences settings = context.getSharedPreferences(pack,Context.MODE_PRIVATE);
			// Returns null when the context is missing or the key was never written.
			s = settings.getString(name+context.getPackageName(), null);
		}
		return s;
	}
	protected static void setShare(String pack,String name,String value){
		if(context==null)
			L.e("App Context is Null!");
		else{
			String s = name+context.getPackageName();
			SharedPreferences settings = context.getSharedPreferences(pack,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(s, value);
			// commit writes synchronously, so a value is persisted before the worker thread posts
			// its message.
			editor.commit();
		}
	}

	protected static void showToast(String str){
		if(!isContextFin()){
			Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}
	private static boolean isContextFin(){
		// Non-Activity contexts count as finished, so showToast shows only while a live Activity
		// is held.
		if(context instanceof Activity){
			return ((Activity)context).isFinishing();	
		}else
			return true;
	}
	private static String getUserLocal(){
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getCountry();
	}
	private static String getUserPhone(){
		TelephonyManager phoneMgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null line number becomes "", which setOther then skips.
		return phoneMgr.getLine1Number()==null?"":phoneMgr.getLine1Number();
	}
	private static String getUserApp(){
		return context.getPackageName();
	}
	
	/**
	 * Does nothing without a logged-in user; the referrer is URL-encoded as UTF-8 before it is
	 * added.
	 */
	private static void sendXa(){
		if(getCurrentLoginUser()!=null){
			Params p = new Params();
			p.addParameter("source", getUserApp());
			p.addParameter("uid", getCurrentLoginUser().getIdentify_id());
			String ref = Tracker.getReferrer(context);
			if(!(Cutil.checkNull(ref)))
				try {
					p.addParameter("ref", URLEncoder.encode(ref,"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			Autoxa.sendLog(p);
		}
	}
	
	
	/**
	 * Applies a login response obtained elsewhere, with the same caching and error handling as
	 * uLogin, but stores no username or password.
	 */
	protected static void loginString(String result){
		if(result!=null){
			user = User.getByJsonStr(result);
			
			if(user!=null){
				setShare(USERPACK, CURRENTUSER, user.toJsonStr());
				setShare(USERPACK, FIRSTFLAG, "true");
			}
			loguser();
			sendXa();
			if(user==null){
				logout();
				Ulogin.msg = new ErrorMsg();
				Ulogin.msg.setType(102);
				Ulogin.msg.setCode("-1");
				Ulogin.msg.setMessage(ClassUtil.getResourceString(context, "user_nameorpasswrong"));
			}	
		}else{
			msg = new ErrorMsg("404", ClassUtil.getResourceString(context, "sys_network_timeout"), 0);
		}
	}
	
}
