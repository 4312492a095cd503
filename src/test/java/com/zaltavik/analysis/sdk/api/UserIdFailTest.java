/*
 * Checks that a user id listener added after a start against a dead address is told of the
 * failure.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ConfigKeys;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class UserIdFailTest {

    @Test
    public void withTheServerDownUserIdListenersFail() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port that was free and now has no
        // listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(ConfigKeys.SERVER_ADDRESS_PROPERTY, "http://127.0.0.1:" + closedPort);
        ALYSDKApi.init(context(), "app-key", "channel");
        awaitSdkThread();

        Answers listener = new Answers();
        ALYSDKApi.addUserIdListener(listener);
        // Only the fail prefix is checked; the error text itself is not compared.
        assertTrue(listener.next().startsWith("fail: "));
    }
}
