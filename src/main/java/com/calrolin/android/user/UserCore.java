/*
 * Keeps the signed-in account in static fields and a shared-preferences store, and runs login,
 * registration, session checks and logout against the server through UClient. checkLogin must run
 * first: it records the context and the UserLoginCallback that later calls rely on, loads the
 * stored user, and then either revalidates it with check or opens UserPage. UserPage then calls
 * login, register or the Facebook token path. Their results go through saveUser or onlySaveUser
 * into memory and storage before the page reports to the stored callback. logout clears both
 * copies.
 */
package com.calrolin.android.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.MsgCenter;
import com.calrolin.android.Settings;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Params;
import com.calrolin.android.model.User;
import com.calrolin.android.sdks.SdkCore;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.GA;
import com.calrolin.android.utils.L;
import com.calrolin.android.utils.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get User api
 *
 */
public class UserCore {

    /**
     * Preference key holding the current user as the JSON from toJsonStr; an empty value means
     * nobody is stored, and loadUser turns that into null.
     */
    private final static String CURRENTUSER = "currentloginuser";
    /**
     * Kept under its own key so lastLoginUsername still works after logout blanks the user entry;
     * only saveUser writes it, so a Facebook login leaves it unchanged.
     */
    private final static String CURRENTUSER_USERNAME = "currentloginuser_username";

    /**
     * Preference file name used by every read and write in this class.
     */
    private final static String USERPACK = "com.calrolin.android.user";

    /**
     * Set by checkLogin or setContext; login, register, check, uset and doLoginByToken read its
     * package name as the "source" parameter, so it must be set before any of them runs.
     */
    private static Context fcontext = null;
    /**
     * Receives the final outcome of a checkLogin flow, either from the session check here or from
     * UserPage after a form or Facebook login.
     */
    private static UserLoginCallback fcallback = null;

    /**
     * In-memory signed-in user; null means logged out, and isLogin looks only at this field, never
     * at storage.
     */
    private static User user = null;

    /**
     * Read by UserPage when it is created: true makes its ViewFlipper start on the next view;
     * UserPage rewrites it whenever the user switches forms.
     */
    protected static boolean loginfirst = true;

    /**
     * Built once when the class loads, so it keeps the language Settings.getLanguage returned at
     * that moment.
     */
    private static final String GETPASS_URL = "https://account.example/"
            + Settings.getLanguage() + "/pass/forgetPassword";

    /**
     * Holds only the dialog from the last showProgress call; dismissProgress closes that one.
     */
    private static ProgressDialog progress = null;

    /**
     * Login Callback
     */
    public static interface UserLoginCallback {
        /**
         * Called by UserPage when back is pressed while nobody is logged in.
         */
        public void onCancel();

        /**
         * firstlogin is true only after a registration; a restored session or a password login
         * passes false.
         */
        public void onLoginSuccess(User user, boolean firstlogin);
    }

    /**
     * Self Login Callback
     */
    public static interface UserSelfLoginCallback {
        public void onLoginSuccess(User user);

        public void onLoginFailed(Msg msg);
    }

    /**
     * Self Register Callback
     */
    public static interface UserSelfRegisterCallback {
        public void onRegisterSuccess(User user);

        public void onRegisterFailed(Msg msg);
    }

    /**
     * Self check Callback
     */
    public static interface UserSelfCheckCallback {
        /**
         * valid is false when the user was null or the server answered exactly "false"; any other
         * outcome, including a failed request, gives true.
         */
        public void onCheck(boolean valid);
    }

    /**
     * Self FB login Callback
     */
    public static interface UserSelfFbLoginCallback {
        /**
         * Called whether or not the token produced a user, so the receiver must check isLogin
         * itself.
         */
        public void onFinish();
    }

    /**
     * verify if can login, using callback to return results
     *
     * @param c context
     * @param callback UserLoginCallback
     */
    public static void checkLogin(Context c, UserLoginCallback callback, boolean loginfirst) {

        // Stored first because loadUser, check and goLogin all read these statics.
        fcontext = c;
        fcallback = callback;
        UserCore.loginfirst = loginfirst;

        // Always reloads from storage, replacing whatever user was in memory.
        user = loadUser();

        //初始化GA
        GA.init(c);

        // A stored user is revalidated behind a progress dialog. A rejected one is dropped from
        // memory only; its stored JSON stays until the next save or logout.
        if (isLogin()) {
            showProgress(c, ClassUtil.getResourceString(c, "user_check_load"));
            check(getLoginUser(), new UserSelfCheckCallback() {
                @Override
                public void onCheck(boolean check) {
                    dismissProgress();
                    if (check) {
                        // A revalidated session counts as a returning login, hence false.
                        fcallback.onLoginSuccess(getLoginUser(), false);
                    } else {
                        user = null;
                        goLogin();
                    }
                }
            });
        } else {
            goLogin();
        }
    }

    //设置Context
    public static void setContext(Context c) {
        fcontext = c;
    }

    /**
     * verify if can login, using callback to return results
     *
     * @param c context
     * @param callback UserLoginCallback
     */
    public static void checkLogin(Context c, UserLoginCallback callback) {
        // Defaults loginfirst to true, so UserPage opens switched to its next view.
        checkLogin(c, callback, true);
    }

    public static boolean isLogin() {
        return (getLoginUser() == null) ? false : true;
    }

    public static User getLoginUser() {
        return user;
    }

    protected static UserLoginCallback getCallback() {
        return fcallback;
    }

    protected static void goLogin() {
        // UserPage reports back through getCallback, so fcallback must already be set.
        Intent gologin = new Intent(fcontext, UserPage.class);
        fcontext.startActivity(gologin);
    }

    /**
     * use username and password to login, using callback to return results
     *
     * @param username username
     * @param password password
     * @param callback UserSelfLoginCallback
     */
    public static void login(String username, String password, final UserSelfLoginCallback callback) {
        // When Cutil.checkNull flags either value, this fails at once with a parameter error and
        // sends no request.
        if (Cutil.checkNull(new String[]{username, password})) {
            callback.onLoginFailed(MsgCenter.createParamErrorMsg());
        } else {
            if (Cutil.checkNull(callback)) {
                L.e("UserSelfLoginCallback Can Not Be Null");
            } else {
                Params p = new Params();
                p.addParameter("source", fcontext.getPackageName());

                // A reply that parses but yields no User becomes Msg 104 with the server's
                // error_description. Invalid JSON, or a reply without that field, lands in the
                // catch and is reported as a network error.
                UClient.login(username, password, p,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                try {
                                    JSONObject j = new JSONObject(content);
                                    User u = User.BuildByJson(j);
                                    if (Cutil.checkNull(u)) {// treat result as failed
                                        callback.onLoginFailed(new Msg(104, j.getString("error_description")));
                                    } else {
                                        // Saved before the callback so getLoginUser already
                                        // returns u when the caller reacts.
                                        saveUser(u);
                                        callback.onLoginSuccess(u);
                                    }
                                } catch (JSONException e) {
                                    callback.onLoginFailed(MsgCenter.createNetErrorMsg());
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                callback.onLoginFailed(MsgCenter.createNetErrorMsg());
                            }

                        });
            }
        }
    }

    /**
     * register new user
     *
     * @param username username
     * @param password password
     * @param email email
     * @param callback UserSelfRegisterCallback
     */
    public static void register(String username, String password, String email, final UserSelfRegisterCallback callback) {
        if (Cutil.checkNull(new String[]{username, password, email})) {
            callback.onRegisterFailed(MsgCenter.createParamErrorMsg());
        } else {
            if (Cutil.checkNull(callback)) {
                L.e("UserSelfRegisterCallback Can Not Be Null");
            } else {
                Params p = new Params();
                p.addParameter("source", fcontext.getPackageName());

                UClient.register(username, password, email, p,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                try {
                                    JSONObject j = new JSONObject(content);
                                    User u = User.BuildByJson(j);
                                    if (Cutil.checkNull(u)) {
                                        callback.onRegisterFailed(new Msg(104, j.getString("error_description")));
                                    } else {
                                        // Besides saving, a registration reports user tags and,
                                        // once the SDK is ready, its register action; here user is
                                        // the u that saveUser just stored.
                                        saveUser(u);

                                        //上报用户信息
                                        uset(u);

                                        //执行SDK初始化完成后的注册行为
                                        if (SdkCore.isInitFinish()) {
                                            SdkCore.registerAction(fcontext, user.getUid());
                                        }

                                        // Called last, after the tag report and SDK action have
                                        // been started.
                                        callback.onRegisterSuccess(u);
                                    }
                                } catch (JSONException e) {
                                    callback.onRegisterFailed(MsgCenter.createNetErrorMsg());
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                callback.onRegisterFailed(MsgCenter.createNetErrorMsg());
                            }
                        });
            }
        }
    }

    public static void check(User u, final UserSelfCheckCallback callback) {
        // A null user answers false without a request.
        if (Cutil.checkNull(u)) {
            callback.onCheck(false);
        } else {
            if (Cutil.checkNull(callback)) {
                L.e("UserSelfCheckCallback Can Not Be Null");
            } else {
                Params p = new Params();
                p.addParameter("source", fcontext.getPackageName());
                UClient.check(u, p, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        // Only a body exactly equal to "false" means invalid; a failed request
                        // counts as valid, so an unreachable server keeps the stored session.
                        if (content.equals("false")) {
                            callback.onCheck(false);
                        } else {
                            callback.onCheck(true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        callback.onCheck(true);
                    }
                });
            }
        }
    }

    /**
     * Returns the user that was logged in, or null if none. It clears the memory copy, blanks the
     * stored JSON so the next loadUser finds nobody, keeps the last username and signs out of
     * Facebook. The cast needs fcontext to be an Activity.
     */
    public static User logout() {
        User user = null;
        if (isLogin()) {
            user = UserCore.user;
            UserCore.user = null;
            SharedPreferenceUtil.saveStringParam(USERPACK, fcontext, CURRENTUSER, "");
            FBlogin.logout((Activity) fcontext);
        }
        return user;
    }

    public static void getPassword(Context c) {
        // Opens the password reset page in whatever app handles VIEW intents for that URI.
        Uri uri = Uri.parse(GETPASS_URL);
        c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * send user tags to server, including user's properties
     *
     * @param u User
     */
    private static void uset(User u) {
        // Sends uid, locale country, phone number and source; the bare handler ignores the reply.
        if (u == null) {
        } else {
            Params p = new Params();
            p.addParameter("uid", u.getUid());
            String country = fcontext.getResources().getConfiguration().locale.getCountry();
            // Country and phone are sent only when Cutil.checkNull does not flag them;
            // getUserPhone yields "" when no number is available.
            if (!Cutil.checkNull(new String[]{country})) {
                p.addParameter("country", country);
            }

            String phone = getUserPhone();
            if (!Cutil.checkNull(new String[]{phone})) {
                p.addParameter("mobile", phone);
            }

            p.addParameter("source", fcontext.getPackageName());
            UClient.get(UClient.WEB_API_TYPE, UClient.USET_URL, p, new AsyncHttpResponseHandler());
        }
    }

    /**
     * Exchanges a Facebook token for an account and updates only the memory copy and stored JSON,
     * not the last username. Parse errors are printed and swallowed, and success and failure both
     * end in onFinish.
     */
    protected static void doLoginByToken(String token,
                                         final UserSelfFbLoginCallback callback) {
        Params p = new Params();
        p.addParameter("source", fcontext.getPackageName());

        UClient.fbLoginByToken(token, p, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callback.onFinish();
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject j = new JSONObject(content);
                    User u = User.BuildByJson(j);
                    if (!Cutil.checkNull(u)) {
                        onlySaveUser(u);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }

        });
    }

    /**
     * A null user is ignored; otherwise memory, stored JSON and last username are updated
     * together.
     */
    private static void saveUser(User u) {
        if (!Cutil.checkNull(u)) {
            user = u;
            SharedPreferenceUtil.saveStringParam(USERPACK, fcontext,
                    CURRENTUSER, u.toJsonStr());
            SharedPreferenceUtil.saveStringParam(USERPACK, fcontext,
                    CURRENTUSER_USERNAME, u.getUsername());
        }
    }

    /**
     * Same as saveUser minus the username entry.
     */
    private static void onlySaveUser(User u) {
        if (!Cutil.checkNull(u)) {
            user = u;
            SharedPreferenceUtil.saveStringParam(USERPACK, fcontext,
                    CURRENTUSER, u.toJsonStr());
        }
    }

    /**
     * Returns null for an empty stored entry; otherwise the user is rebuilt from its JSON.
     */
    private static User loadUser() {
        String userstr = SharedPreferenceUtil.getStringParam(USERPACK,
                fcontext, CURRENTUSER);
        if (Cutil.checkNull(new String[]{userstr})) {
            return null;
        } else {
            return User.BuildByJsonStr(userstr);
        }
    }

    public static String lastLoginUsername() {
        String name = SharedPreferenceUtil.getStringParam(USERPACK, fcontext,
                CURRENTUSER_USERNAME);
        return name;
    }

    public static String getUserPhone() {
        TelephonyManager phoneMgr = (TelephonyManager) fcontext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null, which is mapped to "" so callers get a string.
        return (phoneMgr
                .getLine1Number() == null) ? "" : phoneMgr
                .getLine1Number();
    }

    private static void showProgress(Context c, String message) {
        // Each call makes a new dialog and overwrites the field.
        progress = new ProgressDialog(c);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setMessage(message);
        progress.show();
    }

    private static void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Used by WelcomeInfo's change-user button before it reopens the login page.
     */
    protected static void FBLogout() {
        FBlogin.logout((Activity) fcontext);
    }

    public static void showWelcome(Activity activity) {
        // Nothing is shown when nobody is logged in; WelcomeInfo still has to fetch its text
        // before anything appears.
        if (isLogin()) {
            WelcomeInfo.show(activity, getLoginUser());
        }
    }

}
