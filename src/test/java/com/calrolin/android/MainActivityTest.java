/*
 * Drives the demo end to end under Robolectric: the main screen's buttons, registering through the
 * user page, then opening the pay packages and tapping the 60 Gold entry. Each intent a step
 * starts is used to build the next activity, because Robolectric records started activities rather
 * than launching them. Replies from the backends are awaited rather than assumed.
 */
package com.calrolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.calrolin.android.pay.PayCoreMobileActivity;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.user.UserPage;
import com.calrolin.android.utils.ClassUtil;
import com.zalvavex.ram2.R;
import com.zalvavex.testing.Backend;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demoLogsInThenWelcomesAndPaysFromTheSixtyGoldButton() {
        Backend.server();
        Backend.playStore();
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen shows exactly two texts, Pay then Login, in view order.
        assertEquals(Arrays.asList("Pay", "Login"), Backend.texts(demo.findViewById(android.R.id.content)));
        UserCore.setContext(demo);
        // Logging out first means the run starts with no user, whatever an earlier test left in
        // the static UserCore.
        UserCore.logout();

        demo.findViewById(R.id.btnstart2).performClick();
        Intent login = shadowOf(demo).getNextStartedActivity();
        // The page is built from the intent that btnstart2 started, since Robolectric only records
        // it.
        UserPage page = Robolectric.buildActivity(UserPage.class, login).setup().get();
        page.findViewById(ClassUtil.getID(page, "mobilev2_337_user_btn_gologin")).performClick();
        ((EditText) page.findViewById(ClassUtil.getID(page, "mobilev2_337_user_register_username_val"))).setText("demo_player");
        ((EditText) page.findViewById(ClassUtil.getID(page, "mobilev2_337_user_register_email_val"))).setText("demo@example.com");
        ((EditText) page.findViewById(ClassUtil.getID(page, "mobilev2_337_user_register_password_val"))).setText("pw");
        ((EditText) page.findViewById(ClassUtil.getID(page, "mobilev2_337_user_register_repass_val"))).setText("pw");
        page.findViewById(ClassUtil.getID(page, "mobilev2_337_user_btn_doregister")).performClick();
        // The registration reply arrives asynchronously, so the test waits for the welcome popup
        // rather than checking at once.
        Backend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // The welcome names the registered user and the uid UserCore now holds, which shows that
        // registering also logged the user in.
        assertTrue(Backend.texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .contains("Welcome back, demo_player (uid " + UserCore.getLoginUser().getUid() + ")!"));

        demo.findViewById(R.id.btnstart).performClick();
        // The packages come from the server, so p3 exists only once they arrive.
        Backend.waitFor(() -> demo.findViewById(R.id.p3) != null);
        Button gold = demo.findViewById(R.id.p3);
        assertEquals("60 Gold", gold.getText().toString());
        gold.performClick();
        // Tapping the entry starts the pay screen.
        assertEquals(PayCoreMobileActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
    }
}
