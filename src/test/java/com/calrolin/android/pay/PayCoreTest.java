/*
 * Exercises PayCore from init to paid orders under Robolectric, against the backends Backend
 * starts. Each test begins pay through the static PayCore and builds the activity it started from
 * the shadow's next started intent. It then clicks channel rows by their position in the shown
 * list and watches Calls for the callback sequence. PayCore, PayCenter and the store and carrier
 * SDKs keep static state, so tests restore what they change in finally blocks. Init, server
 * replies and checks arrive asynchronously, so tests wait on conditions rather than fixed timing.
 */
package com.calrolin.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taiwanmobile.pt.iap.inAppPurchase;

import com.calrolin.android.model.Channels;
import com.calrolin.android.utils.ClassUtil;
import com.zalvavex.stubs.PlayStore;
import com.zalvavex.stubs.PublisherServer;

import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Order;
import com.zalvavex.testing.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayCoreTest {

    /**
     * Records every PayCallback in arrival order as text, so tests can compare whole sequences;
     * init also keeps its message so that a wait can watch for it.
     */
    static class Calls implements PayCore.PayCallback {
        final List<String> calls = new ArrayList<>();
        Msg init;

        public void onInitFinish(Msg msg) { init = msg; calls.add("init " + msg.getCode()); }
        public void onComplete(Order order) { calls.add("complete " + order.getTransid()); }
        public void onCancel() { calls.add("cancel"); }
        public void onFailed(Msg msg) { calls.add("failed " + msg.getCode()); }
    }

    @Test
    public void initLoadsConfigChannelsPackagesAndSubSdks() {
        Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls calls = new Calls();
        PayCore.init(activity, "YOUR_APP_ID", calls);
        // init answers asynchronously; waiting on the stored message keeps PayCenter from being
        // read before it is filled.
        Backend.waitFor(() -> calls.init != null);
        assertTrue(calls.init.getMsg(), calls.init.isSuccess());
        // The server's config yields four channels, and the twm and googleplay sub SDKs are
        // registered under those keys.
        assertEquals(4, PayCenter.getChannels().size());
        assertTrue(PayCenter.getSubSdks().containsKey("twm"));
        assertTrue(PayCenter.getSubSdks().containsKey("googleplay"));
    }

    /**
     * Shared setup for tests that pay: starts the server and the Play Store, runs init and waits
     * for its callback. It doesn't check that init succeeded, so a failed init shows up only in
     * later assertions.
     */
    private static Calls initPay(Activity activity) {
        Backend.server();
        Backend.playStore();
        Calls calls = new Calls();
        PayCore.init(activity, "YOUR_APP_ID", calls);
        Backend.waitFor(() -> calls.init != null);
        return calls;
    }

    /**
     * Lists the channel key of each row the adapter holds, in order; the empty key is the
     * pay-from-PC row.
     */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Channels) list.getAdapter().getItem(i)).getChannel());
        return names;
    }

    @Test
    public void beginPayPostsTheChosenChannelAndCheckBringsEachPaidOrderOnce() throws Exception {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls calls = initPay(activity);
        PayCore.setUid("pay_user_1");
        // A 0.01 CNY order for 60 units under pay_user_1.
        PayCore.beginPay(activity, 60, "60 Gold", "0.01", "CNY", "p4", "custom-1");
        Intent next = shadowOf(activity).getNextStartedActivity();
        PayCoreMobileActivity pay = Robolectric.buildActivity(PayCoreMobileActivity.class, next).setup().get();
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        // At CNY all four channels show.
        assertEquals(Arrays.asList("alipay", "paypal", "googleplay", ""), shown(list));

        TextView currency = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_currency_select_text"));
        // The currency dialog is opened and its second item chosen again until the label reads
        // TWD, rather than assuming the first click takes.
        Backend.waitFor(() -> {
            pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_currency_select")).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            return "TWD".contentEquals(currency.getText());
        });
        ListView twd = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        // At TWD alipay drops out, which leaves paypal as row 0.
        assertEquals(Arrays.asList("paypal", "googleplay", ""), shown(twd));

        // Clicking paypal loads the pay page into the web view as data, which the test then
        // submits itself.
        twd.performItemClick(null, 0, 0);
        String page = shadowOf(pay.webView).getLastLoadData().data;
        // Each submission of the same page is accepted and makes a separate order, five in all.
        for (int i = 0; i < 5; i++) assertEquals(200, Backend.submitPayPage(page));
        List<PublisherServer.Order> orders = new ArrayList<>();
        server.orders().stream().filter(o -> "pay_user_1".equals(o.uid)).forEach(orders::add);
        PublisherServer.Order order = orders.get(0);
        assertEquals("paypal", order.channel);
        // The 0.01 CNY gross is sent as 0.05 TWD, with the amount unchanged at 60.
        assertEquals("0.05 TWD 60", order.gross + " " + order.currency + " " + order.amount);
        // Leaving the pay screen reports cancel; the completes later in the test are counted from
        // that entry on.
        pay.onBackPressed();
        assertTrue(calls.calls.contains("cancel"));

        // Sub-SDKs and the demo check again a second after a purchase, for whichever uid is set by
        // then; earlier tests' delayed checks run out first, so that only this check's loop runs.
        long quiet = System.currentTimeMillis() + 1100;
        Backend.waitFor(() -> System.currentTimeMillis() > quiet);
        List<String> completes = new ArrayList<>();
        // Marks each order paid and builds the expected completes in the server's order.
        for (PublisherServer.Order o : orders) {
            server.markPaid(o.transId);
            completes.add("complete " + o.transId);
        }
        // Clearing the log makes sure the Error Check Order line waited for below comes from this
        // check.
        ShadowLog.clear();
        PayCore.check(0);
        // The wait ends only when every order is confirmed and the check has logged Error Check
        // Order.
        Backend.waitFor(() -> orders.stream().allMatch(o -> o.confirmed)
                && ShadowLog.getLogsForTag("Mobile337Android").stream().anyMatch(l -> "Error Check Order".equals(l.msg)));
        // After cancel, the callbacks are exactly one complete per order, in the server's order,
        // with no repeats.
        assertEquals(completes, calls.calls.subList(calls.calls.indexOf("cancel") + 1, calls.calls.size()));

        // A confirm the server refuses ends the check instead of bringing the order again.
        Backend.submitPayPage(page);
        // The new submission made a fresh order, and the filter picks it because the five earlier
        // orders are already paid.
        PublisherServer.Order refused = server.orders().stream().filter(o -> "pay_user_1".equals(o.uid) && !o.paid).findFirst().get();
        // With confirms refused, the check must still report the paid order once and then stop.
        server.refuseConfirms(true);
        try {
            server.markPaid(refused.transId);
            PayCore.check(0);
            Backend.waitFor(() -> calls.calls.contains("complete " + refused.transId));
            // Waits one second more, so that a repeated complete, if the check went on, would
            // arrive before the count.
            long settled = System.currentTimeMillis() + 1000;
            Backend.waitFor(() -> System.currentTimeMillis() > settled);
        } finally {
            // Restores confirming and marks the order confirmed, so it doesn't stay pending for
            // later tests' checks.
            server.refuseConfirms(false);
            refused.confirmed = true;
        }
        // Exactly one complete arrives for the refused order.
        assertEquals(1, calls.calls.stream().filter(c -> c.equals("complete " + refused.transId)).count());
    }

    @Test
    public void googlePlayDeclinesUnlessPaidThenReportsConsumesAndChecks() throws Exception {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls calls = initPay(activity);
        // Waits until the Google Play sub SDK reports it is initialized before it is chosen.
        Backend.waitFor(() -> PayCore.googleplay.isInit());
        PayCore.setUid("gp_user");
        PayCore.beginPay(activity, 60, "60 Gold", "0.99", "USD", "p4", "gp-custom");
        PayCoreMobileActivity pay = Robolectric.buildActivity(PayCoreMobileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        int gp = shown(list).indexOf("googleplay");

        // With the store reset to unpaid, the purchase answer ends in cancel.
        PlayStore.reset();
        list.performItemClick(null, gp, gp);
        Backend.answerPurchase(pay);
        assertTrue(calls.calls.contains("cancel"));

        // Once the store reports paid, the purchase is sent to the server with the order's gross,
        // currency and product.
        PlayStore.setPaid(true);
        list.performItemClick(null, gp, gp);
        Backend.answerPurchase(pay);
        Backend.waitFor(() -> server.orders().stream().anyMatch(o -> "gp_user".equals(o.uid)));
        PublisherServer.Order order = server.orders().stream().filter(o -> "gp_user".equals(o.uid)).findFirst().get();
        assertEquals("0.99 USD p4", order.gross + " " + order.currency + " " + order.productId);
        // The purchase is consumed at the store; then the server's paid flag lets check bring the
        // complete.
        Backend.waitFor(() -> com.zalvavex.stubs.Recorder.calls().stream().anyMatch(c -> c.startsWith("PlayStore.consumed")));
        server.markPaid(order.transId);
        PayCore.check(0);
        Backend.waitFor(() -> calls.calls.contains("complete " + order.transId));
        // Resets the store so later tests don't start with a paid purchase.
        PlayStore.reset();
    }

    /**
     * Begins pay for the uid and returns the pay screen built from the started intent; the custom
     * data is custom- plus the uid.
     */
    private static PayCoreMobileActivity payScreen(Activity activity, String uid, int amount, String gross, String currency, String product) {
        initPay(activity);
        PayCore.setUid(uid);
        PayCore.beginPay(activity, amount, amount + " Gold", gross, currency, product, "custom-" + uid);
        return Robolectric.buildActivity(PayCoreMobileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void twmShowsTheCarrierRefusalThenReportsAPaidBill() {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayCoreMobileActivity pay = payScreen(activity, "twm_user", 330, "150", "TWD", "p5");
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        // At 150 TWD gash and twm appear, while alipay and googleplay don't.
        assertEquals(Arrays.asList("gash", "paypal", "twm", ""), shown(list));
        int twm = shown(list).indexOf("twm");

        list.performItemClick(null, twm, twm);
        // While unpaid, the carrier's refusal shows as a dialog saying declined.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("declined"));

        // setPaid is static on the carrier SDK, so the finally puts it back even if the click
        // throws.
        inAppPurchase.setPaid(true);
        try {
            list.performItemClick(null, twm, twm);
        } finally {
            inAppPurchase.setPaid(false);
        }
        Backend.waitFor(() -> server.orders().stream().anyMatch(o -> "twm_user".equals(o.uid)));
        PublisherServer.Order order = server.orders().stream().filter(o -> "twm_user".equals(o.uid)).findFirst().get();
        // The order carries the caller's amount of 330 as given, with the twm channel and product
        // p5.
        assertEquals("twm 150 TWD 330 p5", order.channel + " " + order.gross + " " + order.currency + " " + order.amount + " " + order.productId);
    }

    @Test
    public void pcChannelOpensTheRedirectWithTheUid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayCoreMobileActivity pay = payScreen(activity, "pc_user", 60, "0.99", "USD", "p9");
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        int pc = shown(list).indexOf("");
        // The empty-key row is the pay-from-PC option and opens PayFromPCActivity.
        list.performItemClick(null, pc, pc);
        PayFromPCActivity screen = Robolectric.buildActivity(PayFromPCActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
        TextView notice = screen.findViewById(ClassUtil.getID(screen, "mobilev2_337_pay_from_pc_id_notice"));
        // The notice names the uid that was set.
        assertTrue(notice.getText().toString().contains("pc_user"));
        screen.findViewById(ClassUtil.getID(screen, "mobilev2_337_paybypc")).performClick();
        // The pay-by-PC button starts an intent whose data is the portal's mobile redirect, with
        // the pay site's page in it.
        String url = shadowOf(screen).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith("https://web.sdkportal.example/mobile/mobileRedirect?src=androidsdk&uri=http://web.paysite.example/pay/mobile_game"));
    }

    @Test
    public void showListsPackagesAndARowBecomesAnOrder() throws Exception {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        initPay(activity);
        PayCore.setUid("show_user");
        // show opens the package list without a preset order, and its currency starts at USD here.
        PayCore.show();
        PayShowPackagesActivity show = Robolectric.buildActivity(PayShowPackagesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView currency = show.findViewById(ClassUtil.getID(show, "mobilev2_337_currency_select_text_package"));
        assertEquals("USD", currency.getText().toString());
        ListView list = show.findViewById(ClassUtil.getID(show, "mobilev2_337_pay_listview_package"));
        int paypal = shown(list).indexOf("paypal");
        list.performItemClick(null, paypal, paypal);

        // Choosing paypal opens a popup that lists that channel's packages.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = popup.getContentView().findViewById(ClassUtil.getID(show, "mobilev2_337_pay_packages_list"));
        rows.performItemClick(null, 0, 0);
        // The web view is made only after a row is chosen, so the test waits for it.
        Backend.waitFor(() -> show.webView != null);
        Backend.submitPayPage(shadowOf(show.webView).getLastLoadData().data);
        PublisherServer.Order order = server.orders().stream().filter(o -> "show_user".equals(o.uid)).findFirst().get();
        // The first USD package becomes an order of 0.99 for 60 through paypal.
        assertEquals("paypal 0.99 USD 60", order.channel + " " + order.gross + " " + order.currency + " " + order.amount);
    }

    @Test
    public void initFailsWithoutTheServerAndPayNeedsAUid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs init once with the server up, then again below with it stopped.
        initPay(activity);
        Calls calls = new Calls();
        PublisherServer.stop();
        try {
            PayCore.init(activity, "YOUR_APP_ID", calls);
            Backend.waitFor(() -> calls.init != null);
            // With no server, init reports code 104.
            assertEquals(104, calls.init.getCode());
        } finally {
            // The server is restarted even if the assertion fails, so later tests have it.
            Backend.server();
        }
        PayCore.setUid(null);
        PayCore.beginPay(activity, 60, "60 Gold", "0.99", "USD", "p4", "");
        // Only two callbacks arrive: the failed init, then failed 101 for the missing uid.
        assertEquals(Arrays.asList("init 104", "failed 101"), calls.calls);
    }

    /**
     * Collects every view of the given type under root, depth first, with root ahead of its
     * children.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    @Test
    public void payScreenFailsAForbiddenOrderAndOpensTheFormWhenNoMethodTakesTheGross() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls calls = initPay(activity);
        // An order with gross 0 is put into the intent directly, without going through beginPay.
        Intent free = new Intent(activity, PayCoreMobileActivity.class).putExtra("order", new Order("60", "0", "USD", "p4", "60 Gold", ""));
        PayCoreMobileActivity refused = Robolectric.buildActivity(PayCoreMobileActivity.class, free).setup().get();
        // The screen reports failed 403 while it is being created and never builds its channel
        // list.
        assertTrue(calls.calls.contains("failed 403"));
        assertNull(refused.findViewById(ClassUtil.getID(refused, "mobilev2_337_pay_listview")));

        PayCoreMobileActivity pay = payScreen(activity, "alipay_user", 20, "2", "CNY", "p8");
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        int alipay = shown(list).indexOf("alipay");
        // At 2 CNY, choosing alipay brings up a form with a Confirm button instead of the pay
        // page.
        list.performItemClick(null, alipay, alipay);
        assertTrue(views(pay.getWindow().getDecorView(), Button.class).stream().anyMatch(b -> "Confirm".contentEquals(b.getText())));
    }

    @Test
    public void inputFormRefusesAnEmptyFieldThenLoadsThePayPageWithIt() throws Exception {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayCoreMobileActivity pay = payScreen(activity, "card_user", 300, "150", "TWD", "p8");
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        int gash = shown(list).indexOf("gash");
        list.performItemClick(null, gash, gash);

        View form = pay.getWindow().getDecorView();
        Button ok = views(form, Button.class).stream().filter(b -> "Confirm".contentEquals(b.getText())).findFirst().get();
        // Confirm with the field still empty is refused with a message.
        ok.performClick();
        assertEquals("Please fill in every field.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        views(form, EditText.class).get(0).setText("1234567890123456");
        ok.performClick();
        // With the first text field filled, Confirm loads the pay page, and submitting that page
        // makes the order.
        Backend.submitPayPage(shadowOf(pay.webView).getLastLoadData().data);
        PublisherServer.Order order = server.orders().stream().filter(o -> "card_user".equals(o.uid)).findFirst().get();
        // The order's form carries payment_method card, the typed card number and card_type g150.
        assertEquals("gash card 1234567890123456 g150", order.channel + " " + order.form.get("payment_method") + " "
                + order.form.get("card_no") + " " + order.form.get("card_type"));
    }
}
