/*
 * Runs the demo MainActivity twice: first through its user buttons, making a temporary user,
 * logging in and reading the last login; then through its shop buttons, buying the 60 gold product
 * through the Google Play screen. The server and the Play store backend are started first because
 * every button reaches them asynchronously.
 */
package com.calrolin.payment.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.android.PayelexGooglePlay;
import com.calrolin.payment.v3.android.user.Ulogin;
import com.zalvavex.ram2.R;
import com.zalvavex.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demoStartsUsersLogsInSampleUserAndPaysFromSixtyGold() {
        Backend.server();
        Backend.playStore();
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        demo.findViewById(R.id.btnstart2).performClick();
        // btnstart2 swaps in the user demo layout asynchronously. Once gologin exists, the text
        // view holds the first-entry message.
        Backend.waitFor(() -> demo.findViewById(R.id.gologin) != null);
        TextView text = demo.findViewById(R.id.text);
        assertEquals("用户第一次进入", text.getText().toString());
        // The temporary password is read before the click, so the test can check that the text
        // ends with it and that no log line anywhere contains it.
        String tmpPassword = Ulogin.getLastLoginUsernameAndPassword()[1];
        demo.findViewById(R.id.gottmp).performClick();
        Backend.waitFor(() -> text.getText().toString().endsWith(",Password:" + tmpPassword));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains(tmpPassword)));

        demo.findViewById(R.id.loginafterreg).performClick();
        // Login success is detected only through a log line under this tag that starts with "User
        // login success".
        Backend.waitFor(() -> ShadowLog.getLogsForTag("Mobile337Android").stream().anyMatch(l -> l.msg.startsWith("User login success")));
        demo.findViewById(R.id.getlastogin).performClick();
        assertTrue(text.getText().toString().contains("sample_user"));

        // A second MainActivity takes the shop path. Clicking product p3 must start
        // PayelexGooglePlay, with the Google Play SDK switched on.
        MainActivity shop = Robolectric.buildActivity(MainActivity.class).setup().get();
        shop.findViewById(R.id.btnstart).performClick();
        Backend.waitFor(() -> shop.findViewById(R.id.p3) != null);
        shop.findViewById(R.id.p3).performClick();
        assertEquals(PayelexGooglePlay.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Payelex.isSDKon(Payelex.SDK_GOOGLEPLAY));
    }
}
