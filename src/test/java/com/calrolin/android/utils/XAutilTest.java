/*
 * Checks that XAutil.send posts a log only when the params carry both a source and a uid, by
 * counting the backend's records for the portal host and each source.
 */
package com.calrolin.android.utils;

import static org.junit.Assert.assertEquals;

import com.calrolin.android.model.Params;
import com.zalvavex.stubs.PublisherServer;
import com.zalvavex.testing.Backend;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XAutilTest {

    /**
     * Counts records on the portal host with the given source. It is used to wait for the good
     * send and to prove the other one never arrived.
     */
    private static long logs(PublisherServer server, String source) {
        return server.records().stream()
                .filter(r -> "web.sdkportal.example".equals(r.get("host")) && source.equals(r.get("source"))).count();
    }

    @Test
    public void sendsOnlyWithSourceAndUid() {
        PublisherServer server = Backend.server();
        Params noUid = new Params();
        noUid.addParameter("source", "xa-no-uid");
        XAutil.send(noUid);

        Params p = new Params();
        p.addParameter("source", "xa-test");
        p.addParameter("uid", "42");
        XAutil.send(p);

        // The zero count for the no-uid send is asserted only after the later send has landed.
        Backend.waitFor(() -> logs(server, "xa-test") == 1);
        Map<String, String> log = server.records().stream().filter(r -> "xa-test".equals(r.get("source"))).findFirst().get();
        assertEquals("42", log.get("uid"));
        assertEquals(0, logs(server, "xa-no-uid"));
    }
}
