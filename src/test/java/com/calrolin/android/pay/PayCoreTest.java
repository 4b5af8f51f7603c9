package com.calrolin.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Order;
import com.zalvavex.testing.Backend;

import java.util.ArrayList;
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
}
