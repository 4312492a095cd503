/*
 * Checks that each logEvent variant reaches the server in its own format, that an event logged
 * before init is sent once a user id exists, and that blocked, empty and tab-containing keys never
 * reach the server.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ConfigKeys;
import server.AnalyticsServer;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void eventsOfEachKindReachTheServerAndDroppedKeysNever() throws Exception {
        // Logged before the SDK starts, so it waits in the pending buffer and goes out with the
        // user id later.
        ALYSDKApi.logEvent("before_init", "early");
        AnalyticsServer server = startSdk();
        ALYSDKApi.logEventKey("key_only");
        ALYSDKApi.logEvent("string_event", "héllo");
        // Each list element becomes a JSON object inside one array, as the expected line shows.
        ALYSDKApi.logEventList("list_event", List.of(Map.of("a", "1"), Map.of("b", "2")));
        // A single map is sent as a one-element array, in the same form as a list.
        ALYSDKApi.logEventMap("map_event", Map.of("c", "3"));
        // The server line for this variant carries the value 1.
        ALYSDKApi.logEventWithDeviceId("device_event");
        // blocked_event is the key startSdk waited on until the remote config disallowed it.
        ALYSDKApi.logEvent("blocked_event", "dropped");
        ALYSDKApi.logEvent("", "dropped");
        ALYSDKApi.logEvent("tab\tkey", "dropped");
        ALYSDKApi.logEvent("last_event", "z");

        awaitLine(server, "event before_init=early", "user=u1");
        awaitLine(server, "event " + ConfigKeys.launchEventKey + "=");
        awaitLine(server, "event key_only=");
        awaitLine(server, "event string_event=héllo");
        awaitLine(server, "event list_event=[{\"a\":\"1\"},{\"b\":\"2\"}]");
        awaitLine(server, "event map_event=[{\"c\":\"3\"}]");
        awaitLine(server, "event device_event=1");
        awaitLine(server, "event last_event=z");
        // One search covers all three dropped calls, since each used the value "dropped".
        assertNull(findLine(server, "=dropped"));
    }
}
