/*
 * Tests the v3 payment flow. Payelex.init loads the channel configuration for an app key and
 * reports a status to the CallbackGame. beginPay opens either the Google Play screen or the mobile
 * mall list, and a paid order reaches onSuccess only after the server marks it paid and
 * Payelex.check runs. Game records callbacks as strings and keeps the paid orders, while mall,
 * shown and click drive the mall list by channel name. Payelex, the server and the Play store
 * backend keep static state, so each test restores what it changes, usually in a finally block.
 */
package com.calrolin.payment.v3.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.android.utils.ClassUtil;
import com.calrolin.payment.v3.android.sub.GooglePlay;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.Order;
import com.taiwanmobile.pt.iap.inAppPurchase;
import com.zalvavex.stubs.PlayStore;
import com.zalvavex.stubs.PublisherServer;
import com.zalvavex.testing.Backend;

import java.util.ArrayList;
import java.util.List;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayelexTest {

    /**
     * Every callback returns false. Init statuses stay numeric: init waits for 100, and the
     * offline test expects 101.
     */
    static class Game implements CallbackGame {
        final List<String> calls = new ArrayList<>();
        final List<Order> paid = new ArrayList<>();

        public boolean onInit(int status, ErrorMsg msg) { calls.add("init " + status); return false; }
        public boolean onSuccess(Order o) { paid.add(o); calls.add("success " + o.getTransId()); return false; }
        public boolean onPending(Order o) { return false; }
        public boolean onFailed(Order o, ErrorMsg msg) { calls.add("failed " + msg.getCode()); return false; }
        public boolean onCancelled() { calls.add("cancelled"); return false; }
    }

    private final Game game = new Game();
    private Activity activity;

    /**
     * Waits for "init 100" so the channels are loaded before any add or beginPay call.
     */
    private void init(String appKey, String uid) {
        Backend.server();
        Backend.playStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Payelex.init(activity, appKey, uid, game, true);
        Backend.waitFor(() -> game.calls.contains("init 100"));
    }

    /**
     * Builds the mall activity from the intent beginPay started. This only works for app keys
     * whose configuration does not route the purchase to Google Play.
     */
    private PayelexMobileMall mall(String product, String currency) {
        Payelex.beginPay(activity, 60, "60 Gold", "0.99", currency, product, "mall-custom");
        return Robolectric.buildActivity(PayelexMobileMall.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads channel names in adapter order, which is the order the list displays them.
     */
    private static List<String> shown(PayelexMobileMall mall) {
        ListView list = mall.findViewById(ClassUtil.getID(mall, "mobilev2_337_pay_listview"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((com.calrolin.payment.v3.model.Channel) list.getAdapter().getItem(i)).getChannel());
        return names;
    }

    /**
     * Finds the position by channel name and clicks it with a null view. A channel that is not
     * listed gives index -1.
     */
    private static void click(PayelexMobileMall mall, String channel) {
        ListView list = mall.findViewById(ClassUtil.getID(mall, "mobilev2_337_pay_listview"));
        int i = shown(mall).indexOf(channel);
        list.performItemClick(null, i, i);
    }

    @Test
    public void googlePlayPathCancelsUnpaidAndChecksAPaidPurchase() {
        PublisherServer server = Backend.server();
        init("YOUR_APP_ID", "v3_gp_user");
        // With this app key Google Play is on, so add succeeds, and bindSKU ties the test SKU to
        // product p4.
        assertTrue(Payelex.isSDKon(Payelex.SDK_GOOGLEPLAY));
        assertTrue(Payelex.add(Payelex.SDK_GOOGLEPLAY));
        Payelex.googleplay.bindSKU("android.test.purchased", "p4");
        Payelex.googleplay.init(new GooglePlay.initGooglePlayListener() {
            public void initSuccess() { game.calls.add("gp ready"); }
            public void initFailed(String msg) { game.calls.add("gp failed"); }
        });
        Backend.waitFor(() -> game.calls.contains("gp ready"));

        // After reset the store answers unpaid, so the screen reports cancelled and finishes.
        PlayStore.reset();
        Payelex.beginPay(activity, 60, "60 Gold", "0.99", "USD", "p4", "gp-custom");
        PayelexGooglePlay screen = Robolectric.buildActivity(PayelexGooglePlay.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Backend.answerPurchase(screen);
        assertTrue(game.calls.contains("cancelled"));
        assertTrue(screen.isFinishing());

        PlayStore.setPaid(true);
        Payelex.beginPay(activity, 60, "60 Gold", "0.99", "USD", "p4", "gp-custom");
        PayelexGooglePlay paying = Robolectric.buildActivity(PayelexGooglePlay.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Backend.answerPurchase(paying);
        // The store is reset right after the answer so the paid state cannot reach later tests.
        // The order itself is already on its way to the server.
        PlayStore.reset();
        Backend.waitFor(() -> server.orders().stream().anyMatch(o -> "v3_gp_user".equals(o.uid)));
        PublisherServer.Order order = server.orders().stream().filter(o -> "v3_gp_user".equals(o.uid)).findFirst().get();
        // onSuccess arrives only after the server marks the order paid and check asks again. The
        // joined string compares every order field in one assertion.
        server.markPaid(order.transId);
        Payelex.check();
        Backend.waitFor(() -> game.calls.contains("success " + order.transId));
        Order got = game.paid.get(0);
        assertEquals("googleplay 0.99 USD 60 p4 gp-custom ORDER_PAID", got.getChannel() + " " + got.getGross() + " " + got.getCurrency() + " "
                + got.getAmount() + " " + got.getProductId() + " " + got.getCustomData() + " " + got.getStatus());
        // The order is confirmed after success is delivered, so this is polled separately.
        Backend.waitFor(() -> order.confirmed);
    }

    @Test
    public void mallListsChannelsInSequenceAndPostsTheFormThenChecks() throws Exception {
        PublisherServer server = Backend.server();
        init("MALL_APP_ID", "mall_user");
        // With the mall key, adding Google Play is refused.
        assertFalse(Payelex.add(Payelex.SDK_GOOGLEPLAY));
        // The phone number set here later shows up in the posted form's phone field.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0912345678");
        PayelexMobileMall mall = mall("p9", "USD");
        // The list holds only paypal and gash, in sequence order. The displayed amount is 0.01,
        // not the 0.99 passed to beginPay, and the posted order also carries 0.01.
        assertEquals(java.util.Arrays.asList("paypal", "gash"), shown(mall));
        assertEquals("0.01", ((TextView) mall.findViewById(ClassUtil.getID(mall, "mobilev2_337_pay_mount"))).getText().toString());

        click(mall, "gash");
        // The gash form is the content view's first child. Child 1 is the card-number field and
        // the last child is the OK button.
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) mall.findViewById(android.R.id.content)).getChildAt(0);
        Button ok = (Button) form.getChildAt(form.getChildCount() - 1);
        ok.performClick();
        // With the card field empty, OK only raises an alert and sends nothing.
        assertEquals("Please fill in every field.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.getChildAt(1)).setText("4000123412341234");
        ok.performClick();
        // Once the card is filled, OK loads a page into the mall's web view. submitPayPage posts
        // that page's form to the server, which records the order with its form fields.
        Backend.submitPayPage(shadowOf(mall.webView).getLastLoadData().data);
        PublisherServer.Order order = server.orders().stream().filter(o -> "mall_user".equals(o.uid)).findFirst().get();
        assertEquals("gash card 0.01 USD 60 4000123412341234 0912345678", order.channel + " " + order.form.get("payment_method") + " "
                + order.gross + " " + order.currency + " " + order.amount + " " + order.form.get("card_no") + " " + order.form.get("phone"));

        // A confirm the server refuses ends the check instead of bringing the order again; a uid
        // of its own keeps the check that init started for mall_user out.
        Payelex.setUid("refused_user");
        // The second OK click under the new uid makes a separate order, so it can be refused
        // without touching mall_user's order.
        ok.performClick();
        Backend.submitPayPage(shadowOf(mall.webView).getLastLoadData().data);
        PublisherServer.Order refused = server.orders().stream().filter(o -> "refused_user".equals(o.uid)).findFirst().get();
        // With confirms refused, the paid order must still be delivered exactly once. The test
        // then waits three seconds of real time so that any repeated delivery would have time to
        // appear before the count is taken.
        server.refuseConfirms(true);
        try {
            server.markPaid(refused.transId);
            Payelex.check();
            Backend.waitFor(() -> game.calls.contains("success " + refused.transId));
            long quiet = System.currentTimeMillis() + 3000;
            Backend.waitFor(() -> System.currentTimeMillis() > quiet);
        } finally {
            server.refuseConfirms(false);
            refused.confirmed = true;
        }
        assertEquals(1, game.calls.stream().filter(c -> c.equals("success " + refused.transId)).count());
        // Switching back to mall_user lets check pick up the first order.
        Payelex.setUid("mall_user");

        server.markPaid(order.transId);
        Payelex.check();
        Backend.waitFor(() -> game.calls.contains("success " + order.transId));
        Backend.waitFor(() -> order.confirmed);

        // Backing out of the mall reports cancelled to the game.
        mall.onBackPressed();
        assertTrue(game.calls.contains("cancelled"));
    }

    @Test
    public void mmAndTwmSellThroughTheMallOnlyWhenPaid() {
        PublisherServer server = Backend.server();
        init("MALL_APP_ID", "carrier_user");
        // MM and TWM can both be added with the mall key, and each gets its own ids and one
        // product binding.
        assertTrue(Payelex.add(Payelex.SDK_MM));
        Payelex.mm.init("mm-app", "mm-key");
        Payelex.mm.bindPaycode("300008", "p4");
        assertTrue(Payelex.add(Payelex.SDK_TWM));
        Payelex.twm.init(activity);
        Payelex.twm.bind("TAI10201300101", "p5");

        PayelexMobileMall mall = mall("p4", "USD");
        // For p4 the list offers MM but not TWM, which is bound only to p5 and is used below.
        assertTrue(shown(mall).contains("MM"));
        assertFalse(shown(mall).contains("TWM"));
        // The first MM purchase answers unpaid and ends as cancelled. The paid retry is wrapped in
        // try/finally so the paid flag never leaks.
        click(mall, "MM");
        Backend.waitFor(() -> game.calls.contains("cancelled"));
        Purchase.setPaid(true);
        try {
            PayelexMobileMall again = mall("p4", "USD");
            click(again, "MM");
            Backend.waitFor(() -> !game.paid.isEmpty());
        } finally {
            Purchase.setPaid(false);
        }
        // The MM order id starts with MMORDER, and the order carries the mall's 0.01 gross and
        // product p4.
        assertTrue(game.paid.get(0).getOrderId().startsWith("MMORDER"));
        assertEquals("MM 0.01 p4", game.paid.get(0).getChannel() + " " + game.paid.get(0).getGross() + " " + game.paid.get(0).getProductId());

        PayelexMobileMall twm = mall("p5", "TWD");
        click(twm, "TWM");
        // An unpaid TWM click shows an alert containing "declined". The paid click then creates a
        // server order for 150 TWD and product p5.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("declined"));
        inAppPurchase.setPaid(true);
        try {
            click(twm, "TWM");
        } finally {
            inAppPurchase.setPaid(false);
        }
        Backend.waitFor(() -> server.orders().stream().anyMatch(o -> "carrier_user".equals(o.uid)));
        PublisherServer.Order order = server.orders().stream().filter(o -> "carrier_user".equals(o.uid)).findFirst().get();
        assertEquals("150 TWD p5", order.gross + " " + order.currency + " " + order.productId);
    }

    @Test
    public void addWaitsForTheConfigAndInitFailsWithoutChannelsWhenGooglePlayIsOff() {
        init("MALL_APP_ID", "rules_user");
        // Clearing setFinish makes add refuse TWM, so add depends on that flag being set.
        ReflectionHelpers.setStaticField(Payelex.class, "setFinish", false);
        assertFalse(Payelex.add(Payelex.SDK_TWM));
        // Clearing the channels and the cached preferences and stopping the server leaves init no
        // source of configuration, so it reports 101. The finally block starts the server again.
        Payelex.getChannels().clear();
        activity.getSharedPreferences("com.zalvavex.payment", 0).edit().clear().commit();
        PublisherServer.stop();
        try {
            game.calls.clear();
            Payelex.init(activity, "MALL_APP_ID", "rules_user", game, true);
            Backend.waitFor(() -> !game.calls.isEmpty());
        } finally {
            Backend.server();
        }
        assertEquals("init 101", game.calls.get(0));
        // Once that failed init has reported, add accepts TWM again.
        assertTrue(Payelex.add(Payelex.SDK_TWM));
    }

    @Test
    public void channelCacheServesUntilItExpires() {
        init("MALL_APP_ID", "cache_user");
        // A cached reply with a single channel at sequence 1, plus an expiry time one minute
        // ahead, is keyed by the app key.
        String cached = "{\"status\":\"ok\",\"val\":{\"c\":{\"img\":\"i\",\"name\":\"Cached\",\"info\":\"\","
                + "\"channel\":\"cached\",\"payment_method\":\"m\",\"sequence\":1}}}";
        android.content.SharedPreferences prefs = activity.getSharedPreferences("com.zalvavex.payment", 0);
        prefs.edit().putString("channelinfosMALL_APP_ID", cached)
                .putString("channelinfostimeMALL_APP_ID", String.valueOf(System.currentTimeMillis() + 60000)).commit();
        Payelex.getChannels().clear();
        game.calls.clear();
        Payelex.init(activity, "MALL_APP_ID", "cache_user", game, true);
        Backend.waitFor(() -> game.calls.contains("init 100"));
        // Index 1 comes from the cache, so init used the preferences and did not ask the server.
        assertEquals("cached", Payelex.getChannels().get(1).getChannel());

        // An expiry one millisecond in the past makes init fetch again, and index 1 is then paypal
        // from the server.
        prefs.edit().putString("channelinfostimeMALL_APP_ID", String.valueOf(System.currentTimeMillis() - 1)).commit();
        Payelex.getChannels().clear();
        game.calls.clear();
        Payelex.init(activity, "MALL_APP_ID", "cache_user", game, true);
        Backend.waitFor(() -> game.calls.contains("init 100"));
        assertEquals("paypal", Payelex.getChannels().get(1).getChannel());
    }
}
