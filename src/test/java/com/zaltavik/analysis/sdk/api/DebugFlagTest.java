/*
 * Creates the debug flag file in the app's external files dir, starts the SDK, and checks that
 * debug is on.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ConfigKeys;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugFlagTest {

    @Test
    public void withNoSdCardAndNoObbDirTheFlagFileInTheExternalFilesDirTurnsDebugOn() throws Exception {
        assertTrue(new File(context().getExternalFilesDir(null), ConfigKeys.DEBUG_FLAG_FILE).createNewFile());
        ALYSDKApi.init(context(), "app-key", "channel");
        // The flag is read during init on the SDK's thread, so the check must wait for that thread
        // first.
        awaitSdkThread();
        assertTrue(ALYSDKConstant.debugEnabled);
    }
}
