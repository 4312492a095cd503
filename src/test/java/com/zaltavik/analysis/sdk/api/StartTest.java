/*
 * Checks what initWithCallback restores before tracking starts: a stored user and group id, a
 * cached remote config file, a user id set before init, and the debug flag file on a removable SD
 * card. The test seeds each of these, runs init, waits for the SDK's thread, and then reads the
 * results back.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.zaltavik.analysis.utils.ALYSDCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initWithCallbackRestoresTheStoredStateOnTheSdkThread() throws Exception {
        SharedPreferences prefs = context().getSharedPreferences(ConfigKeys.PREFS_NAME, 0);
        // commit writes synchronously, so the values are there when init reads them.
        prefs.edit().putString(ConfigKeys.KEY_USER_ID, "stored-user").putString(ConfigKeys.KEY_GROUP_ID, "stored-group").commit();
        // The cache name joins the config prefix and the process name, so the SDK finds the file
        // for this process.
        File cachedConfig = new File(context().getFilesDir(), ConfigKeys.CONFIG_FILE_PREFIX + "_" + Application.getProcessName() + ".txt");
        // This cached config turns old_event off; a key it does not list stays allowed, as the
        // last checks show.
        Files.writeString(cachedConfig.toPath(), "{\"version\":\"2\",\"content\":{\"old_event\":{\"enabled\":\"0\"}}}");
        // the debug flag file under the external data dir
        StorageVolume sdCard = new StorageVolumeBuilder("sd", Files.createTempDirectory("sdcard").toFile(), "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build();
        // Registering a mounted removable volume gives ALYSDCardUtil a path to return.
        shadowOf(context().getSystemService(StorageManager.class)).addStorageVolume(sdCard);
        assertTrue(new File(ALYSDCardUtil.getExternalSDPath(context()), ConfigKeys.DEBUG_FLAG_FILE).createNewFile());
        // Set before init, then expected both in the preferences and as the session id once init
        // has run.
        ALYSDKApi.setUserId("customer-1");

        final List<String> calls = new ArrayList<>();
        ALYSDKApi.initWithCallback(context(), "app-key", "channel", new InitCallback() {
            @Override
            public void doSomethingAfterInit() {
            }

            @Override
            public void doBackgroundOnInting(String key, String channel) {
                // Records the thread name and both arguments, so one entry shows where and with
                // what the callback ran.
                calls.add(Thread.currentThread().getName() + " " + key + " " + channel);
            }

            @Override
            public boolean isApkPromotion() {
                return false;
            }
        });
        // isInitialized is already true when initWithCallback returns, before the SDK's thread has
        // done its work.
        assertTrue(ALYSDKApi.isInitialized());
        awaitSdkThread();

        // Exactly one call, on the thread named analysis_controller, with the stored group id and
        // user id in the key and channel places rather than app-key and channel.
        assertEquals(List.of("analysis_controller stored-group stored-user"), calls);
        assertEquals("customer-1", prefs.getString(ConfigKeys.KEY_CUSTOMER_ID, ""));
        assertEquals("customer-1", ALYSDKApi.getSessionId());
        assertFalse(AnalyticsController.getInstance().isTrackingAllowed("old_event"));
        assertTrue(AnalyticsController.getInstance().isTrackingAllowed("other_event"));
        // Debug is on because of the flag file placed on the SD card volume.
        assertTrue(ALYSDKConstant.debugEnabled);
    }
}
