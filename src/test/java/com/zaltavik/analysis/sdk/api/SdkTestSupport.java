/*
 * Helpers shared by the tests: they start the local AnalyticsServer and point the SDK at it
 * through a system property, wait for the SDK's handler thread to drain, and poll the server's
 * printed lines until an expected one appears. startSdk chains these in the order the tests rely
 * on: server, init, drained thread, the user id line, then remote config applied. Answers collects
 * what any SDK listener is told in a queue, so a test can take each reply in order.
 */
package com.zaltavik.analysis.sdk.api;

import static org.junit.Assert.fail;

import android.content.Context;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;

import org.robolectric.RuntimeEnvironment;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;
import app.net.request.callback.PayloadEvent;
import server.AnalyticsServer;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the tests: the stand-in server on a free port, and waits for the SDK's threads.
 */
final class SdkTestSupport {

    /**
     * The remote config the server hands out; the path is relative to the directory the tests run
     * in.
     */
    static final Path CONFIG = Path.of("stubs/server/remote-config.json");

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server and points the SDK at it. */
    static AnalyticsServer startServer(int port) throws Exception {
        // Port 0 lets the system pick a free port; server.port() reports the real one.
        AnalyticsServer server = AnalyticsServer.start(port, CONFIG);
        // Set after the server is up, so the address carries its actual port; tests that restart
        // pass the old port to keep this address valid.
        System.setProperty(ConfigKeys.SERVER_ADDRESS_PROPERTY, "http://127.0.0.1:" + server.port());
        return server;
    }

    /**
     * Starts the stand-in server and the SDK with init, and waits until the SDK has its user id
     * and the remote config.
     */
    static AnalyticsServer startSdk() throws Exception {
        AnalyticsServer server = startServer(0);
        ALYSDKApi.init(context(), "app-key", "channel");
        awaitSdkThread();
        // The user id line shows the SDK has registered with the server.
        awaitLine(server, "user u1");
        // blocked_event stays allowed until the remote config arrives and blocks it, so this loop
        // waits up to about 15 seconds for the config to apply.
        for (int i = 0; i < 300 && AnalyticsController.getInstance().isTrackingAllowed("blocked_event"); i++) {
            Thread.sleep(50);
        }
        return server;
    }

    /** Waits until everything posted to the SDK's thread so far, runInit included, has run. */
    static void awaitSdkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so this runnable runs only after every earlier post.
        AnalyticsController.getInstance().getHandler().post(done::countDown);
        // The 20 second bound keeps a stuck thread from hanging the test.
        if (!done.await(20, TimeUnit.SECONDS)) {
            fail("the SDK's thread did not finish");
        }
    }

    /** Waits for a server line that contains every part given. */
    static String awaitLine(AnalyticsServer server, String... parts) throws InterruptedException {
        // 300 tries 50 ms apart give about 15 seconds.
        for (int i = 0; i < 300; i++) {
            String line = findLine(server, parts);
            if (line != null) {
                return line;
            }
            Thread.sleep(50);
        }
        // fail throws, so the null return below is never reached.
        fail("the server never printed a line with " + String.join(", ", parts) + "; it printed " + server.lines());
        return null;
    }

    static String findLine(AnalyticsServer server, String... parts) {
        for (String line : server.lines()) {
            boolean all = true;
            for (String part : parts) {
                // Every part must appear in the same line, in any order; with no parts the first
                // line matches.
                all &= line.contains(part);
            }
            if (all) {
                return line;
            }
        }
        return null;
    }

    /**
     * Counts substring matches, so "afid" also counts lines such as "afid unchanged".
     */
    static long countLines(AnalyticsServer server, String part) {
        return server.lines().stream().filter(l -> l.contains(part)).count();
    }

    /** Records what each listener of the SDK is told, as "ok: value" or "fail: error". */
    static class Answers implements GetUerIdListener, AFConversionDataResultListener, UserDlLayerDataListener,
            PayloadEvent, PayUserLayerDataListener, UserAdLayerDataListener {
        /**
         * A thread-safe queue, so replies added on another thread can be polled here.
         */
        final BlockingQueue<String> told = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(String response) {
            told.add("ok: " + response);
        }

        @Override
        public void onFail(String errorMsg) {
            told.add("fail: " + errorMsg);
        }

        String next() throws InterruptedException {
            // Waits up to 20 seconds for the next reply; a reply that never comes fails the test
            // instead of returning null.
            String answer = told.poll(20, TimeUnit.SECONDS);
            if (answer == null) {
                fail("no answer");
            }
            return answer;
        }
    }
}
