/*
 * Exercises the v2 user flow on Robolectric: checkLogin on a signed-out activity opens UserPage,
 * and each test fills that page's fields, clicks its buttons and waits on the shared backend for a
 * callback, an alert or a server record. Calls turns every callback into a string so a test can
 * poll for a given one. UserCore holds the logged-in user statically and in shared preferences.
 * That is why openPage must call setContext and logout before checkLogin, and why tests that reach
 * UserCore directly rely on the activity openPage stored.
 */
package com.calrolin.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calrolin.android.model.User;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.SharedPreferenceUtil;
import com.facebook.Session;
import com.zalvavex.stubs.PublisherServer;
import com.zalvavex.testing.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserCoreTest {

    /**
     * Each login is recorded as "login <username> <first>", so a test can tell a registration
     * (true) from a plain login (false).
     */
    static class Calls implements UserCore.UserLoginCallback {
        final List<String> calls = new ArrayList<>();

        public void onCancel() { calls.add("cancel"); }
        public void onLoginSuccess(User user, boolean first) { calls.add("login " + user.getUsername() + " " + first); }
    }

    /**
     * Set by openPage and reused by tests that call UserCore directly, so openPage has to run
     * before those calls.
     */
    private Activity activity;
    private Calls calls = new Calls();

    /** A signed-out game activity, checkLogin called, and the UserPage it opened. */
    private UserPage openPage(boolean loginfirst) {
        Backend.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserCore.setContext(activity);
        // logout drops any user an earlier test left behind, so checkLogin finds nobody to restore
        // and has to start UserPage.
        UserCore.logout();
        UserCore.checkLogin(activity, calls, loginfirst);
        // getNextStartedActivity removes the intent from the queue. The page is built from that
        // same intent, so anything checkLogin put in it, such as the loginfirst choice, reaches
        // the page.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPage.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UserPage.class, next).setup().get();
    }

    /**
     * The cast is unchecked, and the caller's target type picks T. A view of another widget type
     * fails with ClassCastException at the caller's assignment, not here.
     */
    private static <T> T view(Activity a, String id) {
        return (T) a.findViewById(ClassUtil.getID(a, id));
    }

    /**
     * Reads the newest alert dialog and throws NullPointerException when none has been shown, so
     * callers test for null first inside waitFor.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * All four fields are overwritten on every call, so an empty string clears whatever an earlier
     * call typed.
     */
    private static void register(UserPage page, String username, String email, String password, String repeat) {
        ((EditText) view(page, "mobilev2_337_user_register_username_val")).setText(username);
        ((EditText) view(page, "mobilev2_337_user_register_email_val")).setText(email);
        ((EditText) view(page, "mobilev2_337_user_register_password_val")).setText(password);
        ((EditText) view(page, "mobilev2_337_user_register_repass_val")).setText(repeat);
        ((Button) view(page, "mobilev2_337_user_btn_doregister")).performClick();
    }

    @Test
    public void registerChecksItsFieldsInOrderThenCreatesTheAccount() {
        PublisherServer server = Backend.server();
        UserPage page = openPage(true);
        ViewFlipper flip = view(page, "mobilev2_337_userflip");
        // With loginfirst true the page opens on flipper child 1.
        assertEquals(1, flip.getDisplayedChild());

        // Each call fills in exactly the field the previous one rejected, which shows the check
        // order: username, email, password, then the repeat matching the password. No account
        // exists until every check passes.
        register(page, "", "", "", "");
        assertEquals("Please enter a username.", ((EditText) view(page, "mobilev2_337_user_register_username_val")).getError().toString());
        register(page, "reg_user", "", "", "");
        assertEquals("Please enter an email.", ((EditText) view(page, "mobilev2_337_user_register_email_val")).getError().toString());
        register(page, "reg_user", "reg@example.com", "", "");
        assertEquals("Please enter a password.", ((EditText) view(page, "mobilev2_337_user_register_password_val")).getError().toString());
        register(page, "reg_user", "reg@example.com", "secret", "other");
        assertEquals("The passwords do not match.", ((EditText) view(page, "mobilev2_337_user_register_repass_val")).getError().toString());
        assertNull(server.account("v2", "reg_user"));

        register(page, "reg_user", "reg@example.com", "secret", "secret");
        // A registration made through the page reports first as true and finishes the page.
        Backend.waitFor(() -> calls.calls.contains("login reg_user true"));
        assertTrue(page.isFinishing());
        // The server must also get a request on this path whose uid equals the new account's uid.
        // The request is sent asynchronously, so the test polls for it.
        Backend.waitFor(() -> server.records().stream().anyMatch(r -> "/en/user/mobileuset".equals(r.get("path"))
                && server.account("v2", "reg_user").optString("uid").equals(r.get("uid"))));

        // The same username with a different email is refused by the server, and the refusal shows
        // as an alert rather than as a field error.
        UserPage again = openPage(true);
        register(again, "reg_user", "reg2@example.com", "secret", "secret");
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().equals("The username is taken"));
    }

    @Test
    public void loginChecksFieldsAlertsAWrongPasswordAndSavesTheUser() throws Exception {
        UserPage page = openPage(false);
        // The account is made through the API so the form can be tested against a known password.
        // register leaves that user logged in, as the welcome test relies on, so the logout below
        // clears it again.
        UserCore.register("login_user", "right", "login@example.com", new UserCore.UserSelfRegisterCallback() {
            public void onRegisterSuccess(User user) { calls.calls.add("registered"); }
            public void onRegisterFailed(com.calrolin.android.model.Msg msg) { calls.calls.add("register failed " + msg.getMsg()); }
        });
        Backend.waitFor(() -> calls.calls.contains("registered"));
        UserCore.setContext(activity);
        UserCore.logout();
        EditText username = view(page, "mobilev2_337_user_login_username_val");
        EditText password = view(page, "mobilev2_337_user_login_password_val");
        Button login = view(page, "mobilev2_337_user_btn_dologin");

        // The password error appears only once the username is filled, because the username is
        // checked first.
        username.setText("");
        login.performClick();
        assertEquals("Please enter a username.", username.getError().toString());
        username.setText("login_user");
        login.performClick();
        assertEquals("Please enter a password.", password.getError().toString());

        // A wrong password goes to the server, comes back as an alert, and leaves nobody logged
        // in.
        password.setText("wrong");
        login.performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().equals("Wrong username or password"));
        assertFalse(UserCore.isLogin());

        password.setText("right");
        login.performClick();
        Backend.waitFor(() -> calls.calls.contains("login login_user false"));
        assertTrue(page.isFinishing());
        assertEquals("login_user", UserCore.getLoginUser().getUsername());

        // A fresh UserPage opened with a plain intent pre-fills the login username with the user
        // UserCore saved on the last login.
        Intent next = new Intent(activity, UserPage.class);
        UserPage shown = Robolectric.buildActivity(UserPage.class, next).setup().get();
        assertEquals("login_user", ((EditText) view(shown, "mobilev2_337_user_login_username_val")).getText().toString());
    }

    @Test
    public void savedUserIsCheckedWithTheServerARefusedOneIsDroppedAndLogoutClearsIt() {
        UserPage page = openPage(false);
        UserCore.register("check_user", "pw", "check@example.com", new UserCore.UserSelfRegisterCallback() {
            public void onRegisterSuccess(User user) { calls.calls.add("registered"); }
            public void onRegisterFailed(com.calrolin.android.model.Msg msg) { }
        });
        Backend.waitFor(() -> calls.calls.contains("registered"));
        // With a saved user, checkLogin asks the server and, once accepted, calls back with first
        // false without opening a page.
        UserCore.checkLogin(activity, calls);
        Backend.waitFor(() -> calls.calls.contains("login check_user false"));

        // logout returns the user it removed. That user is kept so it can later be written back
        // with a bad login key.
        User refused = UserCore.logout();
        assertFalse(UserCore.isLogin());
        // With nobody saved, checkLogin starts UserPage at once, so no waiting is needed here.
        UserCore.checkLogin(activity, calls);
        assertEquals(UserPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        refused.setLoginkey("wrong");
        // Writing to the same preferences file and key UserCore reads from gives checkLogin a
        // saved user whose key the server rejects. checkLogin then opens UserPage asynchronously,
        // so the test polls for the intent.
        SharedPreferenceUtil.saveStringParam("com.calrolin.android.user", activity, "currentloginuser", refused.toJsonStr());
        UserCore.checkLogin(activity, calls);
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Backing out of that page reports onCancel to the callback.
        Robolectric.buildActivity(UserPage.class, shadowOf(activity).getNextStartedActivity()).setup().get().onBackPressed();
        assertTrue(calls.calls.contains("cancel"));
    }

    @Test
    public void forgottenPasswordOpensTheAccountPage() {
        UserPage page = openPage(false);
        ((Button) view(page, "mobilev2_337_user_forgotbtn")).performClick();
        // The forgot-password button starts a VIEW intent on the account site's forget-password
        // page instead of handling the reset in the app.
        Intent browse = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://account.example/en/pass/forgetPassword", browse.getDataString());
    }

    @Test
    public void facebookLoginEndsThePageOrAlertsWhenRefused() {
        PublisherServer server = Backend.server();
        UserPage page = openPage(false);
        // An empty Facebook user id makes the server refuse the login, which shows as "Login
        // Failed!". The finally block restores the id 100001 that the other tests expect, even if
        // the wait times out.
        Session.setUserId("");
        try {
            ((Button) view(page, "mobilev2_337_user_facebookbtn")).performClick();
            Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().equals("Login Failed!"));
        } finally {
            Session.setUserId("100001");
        }
        // Clearing the active session means the second click cannot reuse the refused session.
        Session.setActiveSession(null);
        UserPage again = openPage(false);
        ((Button) view(again, "mobilev2_337_user_facebookbtn")).performClick();
        // The account is named fb_ plus the Facebook id, and its server uid becomes the logged-in
        // user's uid.
        Backend.waitFor(() -> calls.calls.contains("login fb_100001 false"));
        assertTrue(again.isFinishing());
        assertEquals(server.account("v2", "fb_100001").optString("uid"), UserCore.getLoginUser().getUid());
    }

    @Test
    public void welcomeShowsTheFilledMessageChangesUserAndCloses() {
        openPage(false);
        UserCore.register("welcome_user", "pw", "w@example.com", new UserCore.UserSelfRegisterCallback() {
            public void onRegisterSuccess(User user) { calls.calls.add("registered"); }
            public void onRegisterFailed(com.calrolin.android.model.Msg msg) { }
        });
        Backend.waitFor(() -> calls.calls.contains("registered"));
        // The welcome popup appears asynchronously, so the test polls the application shadow until
        // the latest popup window is showing.
        UserCore.showWelcome(activity);
        Backend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView msg = popup.getContentView().findViewById(ClassUtil.getID(activity, "mobilev2_337_user_welcome_msg"));
        // The message template is filled with the logged-in user's username and uid.
        assertEquals("Welcome back, welcome_user (uid " + UserCore.getLoginUser().getUid() + ")!", msg.getText().toString());
        Button change = popup.getContentView().findViewById(ClassUtil.getID(activity, "mobilev2_337_user_welcome_btn"));
        assertEquals("Change user", change.getText().toString());
        // "Change user" both starts UserPage and dismisses the popup. The dismissal is polled
        // because it may come after the click returns.
        change.performClick();
        assertEquals(UserPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Backend.waitFor(() -> !popup.isShowing());
    }
}
