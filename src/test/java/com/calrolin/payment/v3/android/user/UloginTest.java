/*
 * Tests the v3 Ulogin account flow: temporary users, login, register, edit, binding a temporary
 * user to a full account, the login page, Facebook login, offline start and email masking. Game
 * turns every callback into a string, and keeps the last ErrorMsg so a test can read its message.
 * Ulogin and Settings keep static state and saved users across tests, which is why init waits for
 * onInitFinish and some tests reset Settings by reflection before starting.
 */
package com.calrolin.payment.v3.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.calrolin.android.utils.ClassUtil;
import com.calrolin.payment.v3.Settings;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.User;
import com.zalvavex.stubs.PublisherServer;
import com.zalvavex.testing.Backend;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UloginTest {

    /**
     * Failure callbacks store the ErrorMsg before recording it, so a test can wait on the call
     * string and then read game.error.
     */
    static class Game implements UserCallback {
        final List<String> calls = new ArrayList<>();
        ErrorMsg error;

        public void onInitFinish() { calls.add("init"); }
        public void onCheckUser(boolean check) { calls.add("check " + check); }
        public void onLoginSuccess(User user) { calls.add("login " + user.getUsername()); }
        public void onLoginFailed(ErrorMsg e) { error = e; calls.add("login failed " + e.getCode()); }
        public void onLoginCancel() { calls.add("cancel"); }
        public void onRegisterSuccess(User user) { calls.add("registered " + user.getUsername()); }
        public void onRegisterFailed(ErrorMsg e) { error = e; calls.add("register failed " + e.getCode()); }
        public void onLogout(User user) { }
        public void onEditUserInfo(User u) { calls.add("edited " + u.getNickname()); }
        public void onBindUser(User u) { calls.add("bound " + u.getUsername()); }
        public void onBindCancel() { calls.add("bind cancel"); }
    }

    private final Game game = new Game();
    private Activity activity;

    /**
     * Waits for onInitFinish so that any check of a saved user has already run.
     */
    private void init() {
        Backend.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ulogin.init(activity, game);
        Backend.waitFor(() -> game.calls.contains("init"));
    }

    /**
     * Looks views up by their "id" resource name through getIDfromR.
     */
    private static <T> T view(Activity a, String id) {
        return (T) a.findViewById(ClassUtil.getIDfromR(a, "id", id));
    }

    @Test
    public void tempUserIsMadeOnceLogsInAndIsCheckedAtTheNextInit() {
        PublisherServer server = Backend.server();
        // With temporary users enabled, init prepares a tmp name and password before any login,
        // and isFirstIn stays true until that user logs in.
        Settings.enableTmpUser();
        init();
        String[] tmp = Ulogin.getLastLoginUsernameAndPassword();
        assertTrue(tmp[0].startsWith("tmp"));
        assertTrue(Ulogin.isFirstIn());
        Ulogin.getTmpUserAndLogin();
        Backend.waitFor(() -> game.calls.contains("login " + tmp[0]));
        assertTrue(Ulogin.getCurrentLoginUser().isTempUser());
        assertFalse(Ulogin.isFirstIn());
        // After a temporary login, the saved password is still the temporary one.
        assertEquals(tmp[1], Ulogin.getLastLoginUsernameAndPassword()[1]);

        game.calls.clear();
        Ulogin.init(activity, game);
        Backend.waitFor(() -> game.calls.contains("init"));
        // Re-init with a saved user checks it with the server first, so exactly "check true" then
        // "init" arrive, in that order.
        assertEquals(List.of("check true", "init"), game.calls);
        String identify = Ulogin.getCurrentLoginUser().getIdentify_id();
        // Init also sends two records for the identify id: one to the pay host with no type, and
        // one whose key is visit.
        Backend.waitFor(() -> server.records().stream().anyMatch(r -> "web.paysdk.example".equals(r.get("host")) && identify.equals(r.get("uid"))
                && r.get("type") == null));
        Backend.waitFor(() -> server.records().stream().anyMatch(r -> identify.equals(r.get("uid")) && "visit".equals(r.get("key"))));

        // Asking for a temporary user again returns the same name rather than making a new one.
        Ulogin.getTmpUserNameAndPassword(new Ulogin.TmpUserListener() {
            public void onGotUser(String username, String password) { game.calls.add("got " + username); }
            public void onGotUserFailed() { game.calls.add("got none"); }
        });
        Backend.waitFor(() -> game.calls.contains("got " + tmp[0]));

        game.calls.clear();
        // checkUser on its own produces only the check callback, with no init.
        Ulogin.checkUser(Ulogin.getCurrentLoginUser());
        Backend.waitFor(() -> game.calls.contains("check true"));
        assertEquals(List.of("check true"), game.calls);
    }

    @Test
    public void loginAndRegisterReportEmptyWrongAndServerErrors() {
        init();
        // An empty username fails synchronously with -10000, so it is asserted without waiting.
        Ulogin.login("", "x");
        assertTrue(game.calls.contains("login failed -10000"));
        // register returns true when the request is accepted. A second registration with the same
        // username fails with 10003 and the server's message.
        assertTrue(Ulogin.register("v3_reg", "v3@example.com", "pw"));
        Backend.waitFor(() -> game.calls.contains("registered v3_reg"));
        Ulogin.register("v3_reg", "other@example.com", "pw");
        Backend.waitFor(() -> game.calls.contains("register failed 10003"));
        assertEquals("The username is taken", game.error.getMessage());

        Ulogin.login("v3_reg", "wrong");
        Backend.waitFor(() -> game.calls.contains("login failed -1"));
        assertEquals("Wrong username or password.", game.error.getMessage());
        Ulogin.login("v3_reg", "pw");
        Backend.waitFor(() -> game.calls.contains("login v3_reg"));
        // After a normal login the saved password is null; only a temporary user keeps one.
        assertNull(Ulogin.getLastLoginUsernameAndPassword()[1]);

        // The edit is made on a copy from a JSON round trip, not on the current user object. A
        // null gender is accepted, and the nickname with spaces and non-ASCII characters must
        // reach the server unchanged.
        User changed = User.getByJsonStr(Ulogin.getCurrentLoginUser().toJsonStr());
        changed.setNickname("Reggie Six 小明");
        changed.setGender(null);
        Ulogin.edit(changed);
        Backend.waitFor(() -> game.calls.contains("edited Reggie Six 小明"));
        Backend.waitFor(() -> "Reggie Six 小明".equals(Backend.server().account("v3", "v3_reg").optString("nickname")));
        game.calls.clear();
        Ulogin.init(activity, game);
        Backend.waitFor(() -> game.calls.contains("init"));
        // After the edit, a re-init still checks the saved user and passes.
        assertEquals(List.of("check true", "init"), game.calls);
        Ulogin.logout();
        assertFalse(Ulogin.isLogin());
    }

    @Test
    public void bindingATempUserChecksItsFormAndMakesItAFullUser() {
        PublisherServer server = Backend.server();
        Settings.enableTmpUser();
        init();
        String tmp = Ulogin.getLastLoginUsernameAndPassword()[0];
        Ulogin.getTmpUserAndLogin();
        Backend.waitFor(() -> game.calls.contains("login " + tmp));
        // bindUser with no arguments opens UserBindPage with the register form labelled "Bind
        // account". The empty-username check still applies, and the close button reports bind
        // cancel.
        Ulogin.bindUser();
        UserBindPage page = Robolectric.buildActivity(UserBindPage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        EditText username = view(page, "elex_337_register_username_value");
        Button bind = view(page, "elex_337_register_registerbtn");
        assertEquals("Bind account", bind.getText().toString());
        username.setText("");
        bind.performClick();
        assertEquals("Please enter a username.", username.getError().toString());
        ((Button) view(page, "elex_337_register_closebtn")).performClick();
        assertTrue(game.calls.contains("bind cancel"));

        // The login tests use sample_user as an existing account, so binding to that name fails
        // with 10003. bound_user succeeds, the user is no longer temporary, and the server stores
        // the new email.
        Ulogin.bindUser(Ulogin.getCurrentLoginUser(), "sample_user", "s@example.com", "pw", new Ulogin.BindUserListener() {
            public void onBindSuccess(User u) { game.calls.add("bind ok " + u.getUsername()); }
            public void onBindFailed(ErrorMsg msg) { game.calls.add("bind failed " + msg.getCode()); }
        });
        Backend.waitFor(() -> game.calls.contains("bind failed 10003"));
        Ulogin.bindUser(Ulogin.getCurrentLoginUser(), "bound_user", "b@example.com", "pw", new Ulogin.BindUserListener() {
            public void onBindSuccess(User u) { game.calls.add("bind ok " + u.getUsername()); }
            public void onBindFailed(ErrorMsg msg) { game.calls.add("bind failed " + msg.getCode()); }
        });
        Backend.waitFor(() -> game.calls.contains("bind ok bound_user"));
        assertFalse(Ulogin.getCurrentLoginUser().isTempUser());
        assertEquals("b@example.com", server.account("v3", "bound_user").optString("email"));
    }

    @Test
    public void loginPageChecksFieldsLogsInByFormOrFacebookAndBackCancels() {
        init();
        // goLogin starts UserLoginPage each time. The page finishes after a form login or a
        // Facebook login, and back reports cancel.
        Ulogin.goLogin();
        UserLoginPage page = Robolectric.buildActivity(UserLoginPage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Forgot password?", ((Button) view(page, "mobilev2_337_user_forgotbtn")).getText().toString());
        EditText username = view(page, "mobilev2_337_user_login_username_val");
        username.setText("");
        ((Button) view(page, "mobilev2_337_user_btn_dologin")).performClick();
        assertEquals("Please enter a username.", username.getError().toString());
        username.setText("sample_user");
        ((EditText) view(page, "mobilev2_337_user_login_password_val")).setText("YOUR_PASSWORD");
        ((Button) view(page, "mobilev2_337_user_btn_dologin")).performClick();
        Backend.waitFor(() -> game.calls.contains("login sample_user"));
        assertTrue(page.isFinishing());

        Ulogin.goLogin();
        UserLoginPage fb = Robolectric.buildActivity(UserLoginPage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((Button) view(fb, "mobilev2_337_user_facebookbtn")).performClick();
        Backend.waitFor(() -> game.calls.contains("login fb_100001"));
        assertTrue(fb.isFinishing());

        Ulogin.goLogin();
        UserLoginPage back = Robolectric.buildActivity(UserLoginPage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        back.onBackPressed();
        assertTrue(game.calls.contains("cancel"));
    }

    @Test
    public void offlineStartKeepsTheCachedUserAndAFailedLoginLogsNoPassword() {
        init();
        Ulogin.login("sample_user", "YOUR_PASSWORD");
        Backend.waitFor(() -> game.calls.contains("login sample_user"));
        // With the server stopped, init still accepts the cached user. A login then fails with
        // 404, and no log line may contain the password tried. The finally block restarts the
        // server.
        PublisherServer.stop();
        try {
            game.calls.clear();
            Ulogin.init(activity, game);
            Backend.waitFor(() -> game.calls.contains("init"));
            assertEquals(List.of("check true", "init"), game.calls);
            Ulogin.logout();
            Ulogin.login("sample_user", "offline-secret");
            Backend.waitFor(() -> game.calls.contains("login failed 404"));
            assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains("offline-secret")));
        } finally {
            Backend.server();
        }
    }

    @Test
    public void applicationContextLoginFailureReachesTheGame() {
        Backend.server();
        // tmpuserenable is static and was turned on by other tests, so it is cleared here. Ulogin
        // gets the application context instead of an activity, and a failed login must still reach
        // the game.
        ReflectionHelpers.setStaticField(Settings.class, "tmpuserenable", false);
        Ulogin.init(RuntimeEnvironment.getApplication(), game);
        Backend.waitFor(() -> game.calls.contains("init"));
        Ulogin.login("sample_user", "wrong");
        Backend.waitFor(() -> game.calls.contains("login failed -1"));
    }

    @Test
    public void verifiedEmailIsMaskedBetweenItsFirstAndLastLocalCharacters() {
        User u = new User();
        // Masking applies to a verified email: the first and last characters of the local part,
        // with *** between them. A one-character local part keeps only that character followed by
        // ***.
        u.setEmailverify("1");
        u.setEmail("bob@bob.com");
        assertEquals("b***b@bob.com", u.getStringEmail());
        u.setEmail("a@example.com");
        assertEquals("a***@example.com", u.getStringEmail());
    }

    @Test
    public void aCachedFacebookTokenLogsInThePageThatReopensIt() {
        init();
        Ulogin.goLogin();
        UserLoginPage fb = Robolectric.buildActivity(UserLoginPage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((Button) view(fb, "mobilev2_337_user_facebookbtn")).performClick();
        Backend.waitFor(() -> game.calls.contains("login fb_100001"));
        Bundle saved = new Bundle();
        // After a Facebook login, the state FBlogin saves lets a rebuilt page log in again without
        // a click. Clearing the active session and FBlogin.main first ensures the saved bundle is
        // the only source.
        FBlogin.onSaveInstanceState(saved);

        // The next process: no session and no click yet.
        Session.setActiveSession(null);
        ReflectionHelpers.setStaticField(FBlogin.class, "main", null);
        game.calls.clear();
        Ulogin.goLogin();
        UserLoginPage page = Robolectric.buildActivity(UserLoginPage.class, shadowOf(activity).getNextStartedActivity()).setup(saved).get();
        Backend.waitFor(() -> game.calls.contains("login fb_100001"));
        assertTrue(page.isFinishing());
    }
}
