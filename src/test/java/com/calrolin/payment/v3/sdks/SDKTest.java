package com.calrolin.payment.v3.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrolin.android.model.Params;
import com.calrolin.payment.v3.Tracker;
import com.calrolin.payment.v3.android.xa.Autoxa;
import com.calrolin.payment.v3.android.xa.XA;
import com.calrolin.payment.v3.utils.Futil;
import com.zalvavex.stubs.PublisherServer;
import com.zalvavex.stubs.Recorder;
import com.zalvavex.testing.Backend;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SDKTest {

    @Test
    public void fiksuKeepsItsClientIdAndEventsReachTheRunningSdks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SDK reads this manifest metadata during initAll, so it has to be written first.
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        meta.putString("337_HASOFFERS_APPID", "ho-app");
        meta.putString("337_HASOFFERS_APPKEY", "ho-key");
        meta.putString("337_FIKSU_ON", "on");
        // Starts SDK from an empty info so it reads the metadata set just above.
        ReflectionHelpers.setStaticField(SDK.class, "info", null);
        Recorder.clear();
        SDK.initAll(activity);
        // The id file exists only after initAll; both Fiksu.clientId entries below must carry this
        // value.
        String id = Futil.readFile(new File(activity.getFilesDir(), "ELEX337ANDROIDID"));
        SDK.initFiksu(activity);
        SDK.registerAction(activity, "ann");
        SDK.Purchases(activity, "ann", 4.99, "USD");
        // The sublist begins at the first MobileAppTracker.new entry, which drops earlier calls.
        // Fiksu.initialize and clientId appear twice, once from initAll and once from initFiksu.
        assertEquals(Arrays.asList("MobileAppTracker.new ho-app", "MobileAppTracker.referrer null", "MobileAppTracker.install ho-app", "Fiksu.initialize",
                "Fiksu.clientId " + id, "Fiksu.initialize", "Fiksu.clientId " + id, "MobileAppTracker.action registration",
                "Fiksu.registration ann", "MobileAppTracker.action purchase 4.99 USD", "Fiksu.purchase ann 4.99 USD"),
                Recorder.calls().subList(Recorder.calls().indexOf("MobileAppTracker.new ho-app"), Recorder.calls().size()));

        Recorder.clear();
        // With true, the repeat call records an update rather than an install.
        SDK.initAll(activity, true);
        assertTrue(Recorder.calls().contains("MobileAppTracker.update ho-app"));
    }

    @Test
    public void trackerKeepsTheFirstReferrerAndXaLogsThroughAutoxa() {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // One Intent is reused, and putExtra replaces the referrer each time. The first value ends
        // in an incomplete percent escape, and the assertion expects it to be skipped and the
        // second decoded value to be kept over the third.
        new Tracker().onReceive(activity, install.putExtra("referrer", "utm_source%3"));
        new Tracker().onReceive(activity, install.putExtra("referrer", "utm_source%3Dv3first"));
        new Tracker().onReceive(activity, install.putExtra("referrer", "utm_source%3Dv3second"));
        assertEquals("utm_source=v3first", Tracker.getReferrer(activity));

        XA.update("web337", "xa-user", "equip", "mobile");
        XA.action("web337", "xa-user", "visit", "");
        Params p = new Params();
        p.addParameter("uid", "autoxa-user");
        Autoxa.sendLog(p);
        // Expects exactly three records: XA's update and action for xa-user and the Autoxa log for
        // autoxa-user.
        Backend.waitFor(() -> server.records().stream().filter(r -> "web.paysdk.example".equals(r.get("host"))
                && (r.get("uid").equals("xa-user") || r.get("uid").equals("autoxa-user"))).count() == 3);
        assertTrue(server.records().stream().anyMatch(r -> "xa-user".equals(r.get("uid")) && "update".equals(r.get("type"))
                && "equip".equals(r.get("key")) && "mobile".equals(r.get("value"))));
    }
}
