/*
 * Checks that user params put through ALYSDKApi are kept, sent as JSON with each later event, and
 * gone once cleared, by reading the lines the local server prints.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AnalyticsServer;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomParamsTest {

    @Test
    public void customParamsGoWithTheEventsUntilCleared() throws Exception {
        AnalyticsServer server = startSdk();
        ALYSDKApi.putUserParams(Map.of("level", "7"));
        // The params are readable back at once, before any event is sent.
        assertEquals("7", ALYSDKApi.getCustomParams().get("level"));
        ALYSDKApi.logEvent("with_params", "x");
        awaitLine(server, "event with_params=x params={\"level\":\"7\"}");

        ALYSDKApi.clearCustomParams();
        ALYSDKApi.logEvent("without_params", "y");
        // With no params left, the server line shows an empty field as "params= ".
        assertTrue(awaitLine(server, "event without_params=y").contains("params= "));
    }
}
