/*
 * Checks the cap on events logged before start: of 520 logged, only the newest 513 are sent.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class PendingEventsTest {

    @Test
    public void theBufferBeforeStartDropsItsSevenOldestOncePast513() throws Exception {
        for (int i = 1; i <= 520; i++) {
            ALYSDKApi.logEvent("pending_" + i, "v");
        }
        AnalyticsServer server = startSdk();
        awaitLine(server, "event pending_520=v");
        awaitLine(server, "event pending_8=v");
        // 520 logged minus the 7 oldest dropped leaves 513; pending_520 and pending_8 are the
        // newest and oldest that survive.
        assertEquals(513, countLines(server, "event pending_"));
        for (int i = 1; i <= 7; i++) {
            assertEquals(0, countLines(server, "event pending_" + i + "="));
        }
    }
}
