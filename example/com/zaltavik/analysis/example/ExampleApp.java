/*
 * Drives the SDK's public API end to end under Robolectric. It points the SDK at a server, then
 * logs events both before and after initWithCallback. It sets user params and ids, and starts
 * three server lookups whose listeners each print their answer. The test thread then blocks on a
 * latch until all three answers arrive or thirty seconds pass. Nothing is asserted, so the printed
 * lines are the only output.
 */
package com.zaltavik.analysis.example;

import android.app.Application;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.sdk.api.ALYSDKApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's part, run under Robolectric: start the SDK, log events, set ids and ask for the
 * server's data. Each listener prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Counts the three awaited answers: user id, conversion data and DL data. Every listener
     * counts down on success and on failure alike, so a failed lookup still lets the wait end.
     */
    private final CountDownLatch answers = new CountDownLatch(3);

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Keeps an alysdk.server value already given to the JVM and falls back to a local server
        // otherwise. ConfigKeys reads this property when its class loads and again in
        // reloadAndVerify, so it has to be set before then.
        System.setProperty("alysdk.server", System.getProperty("alysdk.server", "http://127.0.0.1:8080"));

        // Logged before initWithCallback, so this call runs ahead of init.
        ALYSDKApi.logEvent("app_open", "cold start");
        ALYSDKApi.initWithCallback(app, "example-key", "example-channel", new InitCallback() {
            @Override
            public void doSomethingAfterInit() {
            }

            @Override
            public void doBackgroundOnInting(String groupId, String userId) {
                System.out.println("app: init, group " + groupId + ", user " + userId);
            }

            @Override
            public boolean isApkPromotion() {
                return false;
            }
        });
        // Map.of and List.of build immutable collections; the SDK receives them as they are.
        ALYSDKApi.putUserParams(Map.of("level", "7"));
        ALYSDKApi.logEventKey("tutorial_done");
        ALYSDKApi.logEvent("checkout", "basket-42");
        ALYSDKApi.logEventList("items", List.of(Map.of("sku", "gold"), Map.of("sku", "silver")));
        ALYSDKApi.logEventMap("purchase", Map.of("sku", "gold", "price", "1.99"));
        ALYSDKApi.logEventWithDeviceId("device_seen");
        ALYSDKApi.setUserId("session-1");
        ALYSDKApi.setFirebaseId("firebase-123");
        ALYSDKApi.invalidateAfid("afid-456");

        ALYSDKApi.addUserIdListener(new GetUerIdListener() {
            @Override
            public void onSuccess(String userId) {
                print("user id", userId);
            }

            @Override
            public void onFail(String error) {
                print("user id failed", error);
            }
        });
        ALYSDKApi.getConversionData("campaign=spring", new AFConversionDataResultListener() {
            @Override
            public void onSuccess(String data) {
                print("conversion data", data);
            }

            @Override
            public void onFail(String error) {
                print("conversion data failed", error);
            }
        });
        ALYSDKApi.fetchUserDlData("dl-1", new UserDlLayerDataListener() {
            @Override
            public void onSuccess(String data) {
                print("DL data", data);
            }

            @Override
            public void onFail(String error) {
                print("DL data failed", error);
            }
        });

        // The boolean from await is ignored, so after thirty seconds the test goes on even with
        // answers missing.
        answers.await(30, TimeUnit.SECONDS);
        // time for the last upload
        Thread.sleep(2000);
    }

    /**
     * Shared by all three listeners: each call prints one line and counts the latch down once.
     */
    private void print(String what, String value) {
        System.out.println("app: " + what + ": " + value);
        answers.countDown();
    }
}
