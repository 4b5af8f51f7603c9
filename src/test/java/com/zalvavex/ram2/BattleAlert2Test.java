/*
 * Plays the native game's side of BattleAlert2: each test starts the activity with the stub server
 * and Play Store bound, posts numbered messages carrying msg1..msgN strings to its static handler,
 * and checks what comes back through NativeCalls, Recorder, started intents, broadcasts and
 * dialogs. The message number selects the behaviour, for example 100 to choose the pay channel and
 * 105 to buy. Much of the work finishes on background threads, so tests either idle the main
 * looper or use Backend.waitFor.
 */
package com.zalvavex.ram2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.calrolin.android.pay.PayCoreMobileActivity;
import com.parse.ParseInstallation;
import com.zalvavex.inapp.GooglePurchase;
import com.zalvavex.ram2.advertiser.TrackerBroadcastReceiver;
import com.zalvavex.stubs.NativeCalls;
import com.zalvavex.stubs.PlayStore;
import com.zalvavex.stubs.PublisherServer;
import com.zalvavex.stubs.Recorder;
import com.zalvavex.testing.Backend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BattleAlert2Test {

    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<BattleAlert2> controller;

    /**
     * The stubs are bound and the recorders cleared before the activity is built, because onCreate
     * already uses them; clearing first keeps calls from earlier tests out of the assertions.
     */
    private BattleAlert2 start() {
        Backend.server();
        Backend.playStore();
        NativeCalls.clear();
        Recorder.clear();
        controller = Robolectric.buildActivity(BattleAlert2.class).setup();
        return controller.get();
    }

    /** What the native game does: posts a message with msg1..msg5 to the game's handler. */
    private static void post(int what, String... msgs) {
        // Keys follow argument position, so post(6, "quit", "Leave", ...) puts quit under msg1 and
        // Leave under msg2. Idling afterwards runs the handler before post returns.
        Bundle bd = new Bundle();
        for (int i = 0; i < msgs.length; i++) bd.putString("msg" + (i + 1), msgs[i]);
        BattleAlert2.getHandler().obtainMessage(what, bd).sendToTarget();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Consumes started intents in order until one targets the class; intents before it are lost,
     * and running out throws.
     */
    private static Intent started(BattleAlert2 game, Class<?> screen) {
        Intent next;
        while ((next = shadowOf(game).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        throw new AssertionError(screen + " was not started");
    }

    @Test
    public void startsTheEngineWithItsChannelAndTellsTheAdsOfItsLifecycle() {
        BattleAlert2 game = start();
        assertSame(game, BattleAlert2.getInstance());
        assertEquals("googleplay", game.getChannel());
        assertEquals("YOUR_APP_ID", game.getMetaData("ELEX_PAY"));
        assertTrue(Recorder.calls().contains("TalkingDataGA.onResume"));
        // Message 14 makes the activity start the ad libraries, each recorded with its id or
        // token.
        post(14);
        assertTrue(Recorder.calls().containsAll(java.util.Arrays.asList("Chartboost.onCreate ram2-chartboost-app",
                "Facebook.publishInstall ram2-facebook-app", "InMobi.initialize ram2-inmobi-app", "Adjust.launch ram2-adjust-token production")));
        Recorder.clear();
        controller.pause();
        // Pausing must record exactly these two calls, in this order.
        assertEquals(java.util.Arrays.asList("TalkingDataGA.onPause", "Adjust.pause"), Recorder.calls());
        controller.resume();
        assertTrue(Recorder.calls().containsAll(java.util.Arrays.asList("Adjust.resume", "Chartboost.onStart")));
    }

    @Test
    public void deviceMessagesOpenLinksMakeOneShortcutAskTheGameAndClean() throws Exception {
        BattleAlert2 game = start();
        post(3, "http://web.paysite.example/news");
        assertEquals("http://web.paysite.example/news", shadowOf(game).getNextStartedActivity().getDataString());
        post(5);
        // Sending message 5 twice must broadcast only one INSTALL_SHORTCUT.
        post(5);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());

        post(6, "quit", "Leave", "Leave the battle?", "Yes", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the battle?", shadowOf(dialog).getMessage().toString());
        // The No press comes back as invokeC 6|quit:CANCEL: the message number, the msg1 tag and
        // the choice. Idling runs that callback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(NativeCalls.calls().contains("invokeC 6|quit:CANCEL"));

        File junk = new File(game.getCacheDir(), "old/level1.dat");
        junk.getParentFile().mkdirs();
        junk.createNewFile();
        post(8);
        // Message 8 removes the whole old folder, not just the file.
        assertFalse(junk.getParentFile().exists());
        File dir = new File(game.getFilesDir(), "maps/x");
        dir.mkdirs();
        // Message 9 deletes the directory given in msg1, including its contents.
        post(9, new File(game.getFilesDir(), "maps").getPath());
        assertFalse(dir.exists());
        post(7);

        // For an .apk URL, message 13 downloads in the background and then opens the installer, so
        // the test waits for the package-archive type.
        post(13, "http://images.example/update/ram2-2.apk");
        Backend.waitFor(() -> {
            Intent i = shadowOf(game).peekNextStartedActivity();
            return i != null && "application/vnd.android.package-archive".equals(i.getType());
        });
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().endsWith("ram2-2.apk"));
        // Any other URL is opened directly, after which the activity finishes and kills its
        // process.
        post(13, "http://web.paysite.example/notice");
        assertEquals("http://web.paysite.example/notice", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void restartStartsTheGameAgainAndPushRegistersWithParse() {
        BattleAlert2 game = start();
        post(1);
        Intent again = shadowOf(game).getNextStartedActivity();
        assertEquals(BattleAlert2.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(game.isFinishing());
        // Parse makes Android's SSL socket factory the JVM's default, which Robolectric can't run.
        javax.net.ssl.SSLSocketFactory jvmDefault = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            post(12);
            assertNotNull(ParseInstallation.getCurrentInstallation().getInstallationId());
        } finally {
            // Restored in finally so later tests get the JVM default back even if the assertion
            // fails.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefault);
        }
    }

    @Test
    public void elexPayChannelInitsPaysAndReportsToTheGame() throws Exception {
        PublisherServer server = Backend.server();
        BattleAlert2 game = start();
        // Choosing elexpay starts ElexPurchase init in the background; the test waits for its
        // static isSdkInit flag before buying.
        post(100, "elexpay");
        Backend.waitFor(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getStaticField(com.zalvavex.inapp.ElexPurchase.class, "isSdkInit"));
        post(105, "elex_player", "ext-1", "100", "600");
        // The pay screen is built from the intent the game started; backing out must report
        // PAY|CANCEL to the game.
        PayCoreMobileActivity pay = Robolectric.buildActivity(PayCoreMobileActivity.class, started(game, PayCoreMobileActivity.class)).setup().get();
        pay.onBackPressed();
        assertTrue(NativeCalls.calls().contains("onElexStatus PAY|CANCEL"));

        post(105, "elex_player", "ext-1", "100", "600");
        PayCoreMobileActivity paying = Robolectric.buildActivity(PayCoreMobileActivity.class, started(game, PayCoreMobileActivity.class)).setup().get();
        android.widget.ListView list = paying.findViewById(com.calrolin.android.utils.ClassUtil.getID(paying, "mobilev2_337_pay_listview"));
        // Stays -1 only when no row has the paypal channel; if several rows match, the last one
        // wins.
        int paypal = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("paypal".equals(((com.calrolin.android.model.Channels) list.getAdapter().getItem(i)).getChannel())) paypal = i;
        list.performItemClick(null, paypal, paypal);
        // The pay page is the first child of the content frame's first view; submitPayPage posts
        // the HTML it loaded to the stub server.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) paying.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Backend.submitPayPage(shadowOf(web).getLastLoadData().data);
        PublisherServer.Order order = server.orders().stream().filter(o -> "elex_player".equals(o.uid)).findFirst().get();
        // The fields are joined into one string so a single failure shows every value.
        assertEquals("6.0 CNY 100 coin_id_100 ext-1", order.gross + " " + order.currency + " " + order.amount + " " + order.productId + " " + order.customData);
        server.markPaid(order.transId);
        // check polls the now-paid order, and the SUCCESS report can come from another thread,
        // hence the wait.
        com.calrolin.android.pay.PayCore.check(0);
        Backend.waitFor(() -> NativeCalls.calls().contains("onElexStatus PAY|SUCCESS"));
    }

    @Test
    public void googlePlayChannelSetsUpSignsInQueriesBuysAndConsumes() throws Exception {
        BattleAlert2 game = start();
        post(100, "googleplay");
        // Message 104 without skus sets up billing; both purchase and subscription support must
        // come back as Yes.
        post(104);
        Backend.waitFor(() -> NativeCalls.calls().contains("onGooglePayStatus PURCHASE_ENABLED|Yes"));
        assertTrue(NativeCalls.calls().contains("onGooglePayStatus PURCHASE_SUB_ENABLED|Yes"));
        post(101);
        Backend.waitFor(() -> NativeCalls.calls().contains("onGooglePayStatus LOGIN|Success:g-player-1"));

        post(3000, "board", "1200");
        post(3001, "first_win");
        // Score and unlock reach the Games stub synchronously; message 3003 then opens the
        // achievements screen.
        assertTrue(Recorder.calls().containsAll(java.util.Arrays.asList("Games.submitScore board 1200", "Games.unlock first_win")));
        post(3003);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(game).getNextStartedActivity().getAction());

        PlayStore.reset();
        post(105, "coin_id_100_inapp", "extra");
        Backend.answerPurchase(game);
        // With PlayStore reset and unpaid, the answered screen must produce no PRODUCT_HANDLE
        // report.
        assertFalse(NativeCalls.calls().stream().anyMatch(c -> c.startsWith("onGooglePayStatus PRODUCT_HANDLE")));
        PlayStore.setPaid(true);
        post(105, "coin_id_100_inapp", "extra");
        Backend.answerPurchase(game);
        post(105, "gold_vip_month", "extra");
        Backend.answerPurchase(game);
        PlayStore.setPaid(false);
        // After paid purchases of an in-app item and a subscription, the first PRODUCT_HANDLE must
        // be the in-app one, tagged purchase.
        String handle = NativeCalls.calls().stream().filter(c -> c.startsWith("onGooglePayStatus PRODUCT_HANDLE")).findFirst().get();
        assertTrue(handle, handle.contains("\"tag\":\"purchase\"") && handle.contains("coin_id_100_inapp"));

        NativeCalls.clear();
        post(104, "coin_id_100_inapp");
        Backend.waitFor(() -> NativeCalls.calls().stream().anyMatch(c -> c.contains("\"tag\":\"owned\"")));
        assertTrue(NativeCalls.calls().stream().anyMatch(c -> c.contains("sku|") && c.contains("\"productId\":\"gold_vip_month\",\"type\":\"subs\"")));
        String owned = NativeCalls.calls().stream().filter(c -> c.contains("\"tag\":\"owned\"")).findFirst().get();
        // Each report is a prefix, '|' and a JSON object. Its type, info and signature go back in
        // message 106 with "false" as msg4, and the stub then records a consume.
        org.json.JSONObject json = new org.json.JSONObject(owned.substring(owned.indexOf('|') + 1));
        post(106, json.optString("type"), json.optString("info"), json.optString("signature"), "false");
        Backend.waitFor(() -> Recorder.calls().stream().anyMatch(c -> c.startsWith("PlayStore.consumed")));
    }

    @Test
    public void installReferrerReachesTheReceiversTheSettingsAndTheGame() {
        BattleAlert2 game = start();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=AdNet&utm_campaign=Spring");
        // The receiver passes the referrer to Adjust, InMobi and GA, hands it to the game as
        // invokeC message 4, and keeps it as the current referrer.
        new TrackerBroadcastReceiver().onReceive(game, install);
        assertTrue(Recorder.calls().containsAll(java.util.Arrays.asList("Adjust.referrer utm_source=AdNet&utm_campaign=Spring",
                "InMobi.referrer utm_source=AdNet&utm_campaign=Spring", "GA.campaign utm_source=AdNet&utm_campaign=Spring")));
        assertTrue(NativeCalls.calls().contains("invokeC 4|utm_source=AdNet&utm_campaign=Spring"));
        assertEquals("utm_source=AdNet&utm_campaign=Spring", TrackerBroadcastReceiver.getAdReffer());
        assertTrue(TrackerBroadcastReceiver.checkReffer(game, "adnet"));
        // Only the lower-case "adnet" matches the stored "AdNet".
        assertFalse(TrackerBroadcastReceiver.checkReffer(game, "AdNet"));
        org.robolectric.util.ReflectionHelpers.setStaticField(TrackerBroadcastReceiver.class, "currentAdReffer", null);
        // With the in-memory referrer cleared, the check must still succeed, which means it reads
        // the copy stored in the settings.
        assertTrue(TrackerBroadcastReceiver.checkReffer(game, "spring"));
    }

    @Test
    public void loginGoesToGooglePlayOnItsBuildRequestCodesAreScaledAndInitRetriesUnless104() throws Exception {
        BattleAlert2 game = start();
        post(100, "elexpay");
        post(101);
        Backend.waitFor(() -> NativeCalls.calls().contains("onGooglePayStatus LOGIN|Success:g-player-1"));

        Backend.waitFor(() -> GooglePurchase.mHelper.subscriptionsSupported());
        GooglePurchase.doPurchase(Integer.MIN_VALUE, "coin_id_5_inapp", "");
        // Integer.MIN_VALUE must become 2147483, which is 2147483648 divided by 1000 with the
        // fraction and sign dropped.
        assertEquals(2147483, shadowOf(game).getLastIntentSenderRequest().requestCode);

        Backend.waitFor(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getStaticField(com.zalvavex.inapp.ElexPurchase.class, "isSdkInit"));
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zalvavex.inapp.ElexPurchase.class, "isSdkInit", false);
        com.zalvavex.inapp.ElexPurchase.theInstance.onInitFinish(new com.calrolin.android.model.Msg(104, "config"));
        // Gives a possible retry time to run; with status 104 the flag must stay false.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(org.robolectric.util.ReflectionHelpers.<Boolean>getStaticField(com.zalvavex.inapp.ElexPurchase.class, "isSdkInit"));
        // Any other status, here 103, must run init again until isSdkInit is true.
        com.zalvavex.inapp.ElexPurchase.theInstance.onInitFinish(new com.calrolin.android.model.Msg(103, "network"));
        Backend.waitFor(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getStaticField(com.zalvavex.inapp.ElexPurchase.class, "isSdkInit"));
    }
}
