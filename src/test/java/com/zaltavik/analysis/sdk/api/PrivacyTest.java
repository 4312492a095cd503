/*
 * Checks that after flushEvents before init and initWithFlag with true, the privacy flag is stored
 * as 1 and gaid leaves the device info.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ConfigKeys;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    @Test
    public void flushEventsBeforeInitIsPersistedAndDropsTheAdvertisingId() throws Exception {
        // Before init the gaid key is present because privacy is not disabled yet.
        assertTrue(new JSONObject(ALYSDKApi.getDeviceInfo(context())).has("gaid"));
        assertFalse(ALYSDKApi.isEnabled());

        ALYSDKApi.flushEvents();
        assertTrue(ALYSDKApi.isEnabled());
        ALYSDKApi.initWithFlag(context(), "app-key", "channel", true);
        awaitSdkThread();

        // Read straight from the preferences file, which shows the flag was written out and not
        // only held in memory.
        assertEquals(1, context().getSharedPreferences(ConfigKeys.PREFS_NAME, 0).getInt(ConfigKeys.KEY_DISABLE_PRIVACY, 0));
        assertFalse(new JSONObject(ALYSDKApi.getDeviceInfo(context())).has("gaid"));
    }
}
