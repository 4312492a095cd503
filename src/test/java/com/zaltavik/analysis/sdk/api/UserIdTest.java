/*
 * Checks that listeners added before start get the server's user id once it arrives, that a
 * listener passed to requestUserId is not told, and that a later session id goes to the server.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class UserIdTest {

    @Test
    public void waitingListenersGetTheServersUserIdAndTheSessionIdIsResent() throws Exception {
        Answers waiting = new Answers();
        Answers removed = new Answers();
        ALYSDKApi.addUserIdListener(waiting);
        ALYSDKApi.addUserIdListener(removed);
        ALYSDKApi.requestUserId(removed);

        AnalyticsServer server = startSdk();
        assertEquals("ok: u1", waiting.next());
        assertEquals("u1", ALYSDKApi.getAppUserId());
        // Checked after waiting got its answer, so removed had the same chance to be told.
        assertTrue(removed.told.isEmpty());

        ALYSDKApi.setUserId("session-9");
        assertEquals("session-9", ALYSDKApi.getSessionId());
        // The new session id travels with the user id, shown as customer=session-9.
        awaitLine(server, "user u1", "customer=session-9");
    }
}
