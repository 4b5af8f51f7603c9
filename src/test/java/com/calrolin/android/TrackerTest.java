/*
 * Checks the install-referrer receiver and the XA report. Tracker keeps one referrer per install,
 * and XA sends it with the common uid set in Settings.
 */
package com.calrolin.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.calrolin.android.sdks.XA;
import com.zalvavex.stubs.PublisherServer;
import com.zalvavex.testing.Backend;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private static Intent referrer(String r) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", r);
    }

    @Test
    public void keepsTheFirstReferrerAndXaSendsItWithTheCommonUid() {
        PublisherServer server = Backend.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first referrer's escape is cut short, so it isn't kept. The second is stored
        // decoded, and the third, arriving later, doesn't replace it.
        new Tracker().onReceive(activity, referrer("utm_source%3"));
        new Tracker().onReceive(activity, referrer("utm_source%3Dfirst%26utm_medium%3Dcpc"));
        new Tracker().onReceive(activity, referrer("utm_source%3Dsecond"));
        assertEquals("utm_source=first&utm_medium=cpc", Tracker.getReferrer(activity));

        // The common uid is static, so the finally resets it to null and later tests don't send as
        // common-7.
        Settings.setCommonUid("common-7");
        try {
            XA.send(activity);
            // Sending is asynchronous, so the test waits until the server records a row with this
            // uid.
            Backend.waitFor(() -> server.records().stream().anyMatch(r -> "common-7".equals(r.get("uid"))));
        } finally {
            Settings.setCommonUid(null);
        }
        Map<String, String> log = server.records().stream().filter(r -> "common-7".equals(r.get("uid"))).findFirst().get();
        // source is the package name, and ref is the kept referrer in its encoded form, even
        // though getReferrer returns it decoded.
        assertEquals(activity.getPackageName() + " utm_source%3Dfirst%26utm_medium%3Dcpc", log.get("source") + " " + log.get("ref"));
    }
}
