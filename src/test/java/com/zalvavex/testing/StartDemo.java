/*
 * Runs the activity named by the demo system property under Robolectric, prints every visible
 * text, and fails only if there is none. For BattleAlert2 it also sends the channel, billing-setup
 * and sign-in messages. It then waits until the sign-in result and the details of both queried
 * items have come back, and the wait times out after ten seconds.
 */
package com.zalvavex.testing;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Bundle;

import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.stubs.NativeCalls;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the activity named by -Ddemo under Robolectric, with the
 * stand-in server and Play Store, and prints the texts on its screen. For the game it also does
 * the native game's part, posting messages; the native stand-in prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDemo {

    @Test
    public void start() throws Exception {
        Backend.server();
        Backend.playStore();
        // The property must name an Activity subclass; otherwise Class.forName or asSubclass
        // throws.
        Class<? extends Activity> demo = Class.forName(System.getProperty("demo")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(demo).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = Backend.texts(activity.getWindow().getDecorView());
        for (String text : texts) System.out.println("[screen] " + text);
        assertFalse(texts.isEmpty());
        if (activity instanceof BattleAlert2) {
            // the native game's part: choose the store, set up billing, query its items, sign in
            String[][] messages = {{"100", "googleplay"}, {"104", "coin_id_0_inapp;coin_id_1_inapp"}, {"101", "googleplay"}};
            for (String[] message : messages) {
                Bundle bd = new Bundle();
                bd.putString("msg1", message[1]);
                BattleAlert2.getHandler().obtainMessage(Integer.parseInt(message[0]), bd).sendToTarget();
                // the game queries and signs in once billing says it is set up
                Backend.waitFor(() -> NativeCalls.calls().stream().anyMatch(c -> c.contains("PURCHASE_ENABLED")));
            }
            // The earlier waits pass as soon as any PURCHASE_ENABLED call exists, so only this
            // wait makes sure the sign-in and both sku reports arrived.
            Backend.waitFor(() -> NativeCalls.calls().stream().anyMatch(c -> c.contains("LOGIN"))
                    && NativeCalls.calls().stream().anyMatch(c -> c.contains(" sku|") && c.contains("coin_id_0_inapp"))
                    && NativeCalls.calls().stream().anyMatch(c -> c.contains(" sku|") && c.contains("coin_id_1_inapp")));
        }
    }
}
