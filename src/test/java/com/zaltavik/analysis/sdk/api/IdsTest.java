package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class IdsTest {

    @Test
    public void firebaseIdAndAfIdReachTheServerAndEmptyOnesDoNot() throws Exception {
        AnalyticsServer server = startSdk();
        ALYSDKApi.setFirebaseId("");
        ALYSDKApi.invalidateAfid("");
        ALYSDKApi.setFirebaseId("fb-1");
        assertEquals("fb-1", ALYSDKApi.getFirebaseId());
        awaitLine(server, "firebaseId fb-1 user=u1");

        ALYSDKApi.invalidateAfid("af-1");
        awaitLine(server, "afid af-1 user=u1");
        ALYSDKApi.invalidateAfid("af-1");
        awaitLine(server, "afid unchanged");

        assertEquals(1, countLines(server, "firebaseId"));
        assertEquals(2, countLines(server, "afid"));
    }
}
