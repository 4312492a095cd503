/*
 * Checks that firebase ids and afids reach the server once each, that empty ones are ignored, that
 * an afid equal to the saved one is reported as unchanged, and that an afid whose send failed is
 * sent again.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ConfigKeys;
import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class IdsTest {

    @Test
    public void firebaseIdAndAfIdReachTheServerAndEmptyOnesDoNot() throws Exception {
        AnalyticsServer server = startSdk();
        // Empty ids are ignored, so the counts below see only fb-1 and af-1.
        ALYSDKApi.setFirebaseId("");
        ALYSDKApi.invalidateAfid("");
        ALYSDKApi.setFirebaseId("fb-1");
        assertEquals("fb-1", ALYSDKApi.getFirebaseId());
        awaitLine(server, "firebaseId fb-1 user=u1");

        ALYSDKApi.invalidateAfid("af-1");
        awaitLine(server, "afid af-1 user=u1");
        SharedPreferences prefs = context().getSharedPreferences(ConfigKeys.PREFS_NAME, 0);
        // Waits until the afid is saved, since the repeat call below is compared against it.
        for (int i = 0; i < 300 && !"af-1".equals(prefs.getString(ConfigKeys.savedAfIdKey, "")); i++) {
            Thread.sleep(50);
        }
        ALYSDKApi.invalidateAfid("af-1");
        awaitLine(server, "afid unchanged");

        // The unchanged call still makes a server line, so afid counts 2 while firebaseId counts
        // 1.
        assertEquals(1, countLines(server, "firebaseId"));
        assertEquals(2, countLines(server, "afid"));

        // an afid that never reached the server is sent again
        server.stop();
        ALYSDKApi.invalidateAfid("af-2");
        // Gives the send to the stopped server time to fail before it comes back.
        Thread.sleep(2000);
        // The same port, so the SDK's address still reaches the new server.
        server = startServer(server.port());
        ALYSDKApi.invalidateAfid("af-2");
        awaitLine(server, "afid af-2 user=u1");
    }
}
