package com.calrolin.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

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

@RunWith(RobolectricTestRunner.class)
public class PayCoreTest {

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
        Backend.waitFor(() -> calls.init != null);
        assertTrue(calls.init.getMsg(), calls.init.isSuccess());
        assertEquals(4, PayCenter.getChannels().size());
        assertTrue(PayCenter.getSubSdks().containsKey("twm"));
        assertTrue(PayCenter.getSubSdks().containsKey("googleplay"));
    }

    private static Calls initPay(Activity activity) {
        Backend.server();
        Backend.playStore();
        Calls calls = new Calls();
        PayCore.init(activity, "YOUR_APP_ID", calls);
        Backend.waitFor(() -> calls.init != null);
        return calls;
    }

    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Channels) list.getAdapter().getItem(i)).getChannel());
        return names;
    }

    @Test
    public void beginPayPostsTheChosenChannelAndCheckBringsThePaidOrder() throws Exception {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls calls = initPay(activity);
        PayCore.setUid("pay_user_1");
        PayCore.beginPay(activity, 60, "60 Gold", "0.01", "CNY", "p4", "custom-1");
        Intent next = shadowOf(activity).getNextStartedActivity();
        PayCoreMobileActivity pay = Robolectric.buildActivity(PayCoreMobileActivity.class, next).setup().get();
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        assertEquals(Arrays.asList("alipay", "paypal", "googleplay", ""), shown(list));

        list.performItemClick(null, 1, 1);
        String page = shadowOf(pay.webView).getLastLoadData().data;
        assertEquals(200, Backend.submitPayPage(page));
        PublisherServer.Order order = server.orders().stream().filter(o -> "pay_user_1".equals(o.uid)).findFirst().get();
        assertEquals("paypal", order.channel);
        assertEquals("0.01 CNY 60", order.gross + " " + order.currency + " " + order.amount);

        server.markPaid(order.transId);
        PayCore.check(0);
        Backend.waitFor(() -> calls.calls.contains("complete " + order.transId));
        Backend.waitFor(() -> order.confirmed);
    }

    @Test
    public void googlePlayDeclinesUnlessPaidThenReportsConsumesAndChecks() throws Exception {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls calls = initPay(activity);
        Backend.waitFor(() -> PayCore.googleplay.isInit());
        PayCore.setUid("gp_user");
        PayCore.beginPay(activity, 60, "60 Gold", "0.99", "USD", "p4", "gp-custom");
        PayCoreMobileActivity pay = Robolectric.buildActivity(PayCoreMobileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = pay.findViewById(ClassUtil.getID(pay, "mobilev2_337_pay_listview"));
        int gp = shown(list).indexOf("googleplay");

        PlayStore.reset();
        list.performItemClick(null, gp, gp);
        Backend.answerPurchase(pay);
        assertTrue(calls.calls.contains("cancel"));

        PlayStore.setPaid(true);
        list.performItemClick(null, gp, gp);
        Backend.answerPurchase(pay);
        Backend.waitFor(() -> server.orders().stream().anyMatch(o -> "gp_user".equals(o.uid)));
        PublisherServer.Order order = server.orders().stream().filter(o -> "gp_user".equals(o.uid)).findFirst().get();
        assertEquals("0.99 USD p4", order.gross + " " + order.currency + " " + order.productId);
        Backend.waitFor(() -> com.zalvavex.stubs.Recorder.calls().stream().anyMatch(c -> c.startsWith("PlayStore.consumed")));
        server.markPaid(order.transId);
        PayCore.check(0);
        Backend.waitFor(() -> calls.calls.contains("complete " + order.transId));
        PlayStore.reset();
    }
}
