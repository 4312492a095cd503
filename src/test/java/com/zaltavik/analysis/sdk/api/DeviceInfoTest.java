/*
 * Checks how the device id is made and kept in the settings store, the JSON that describes device
 * and system, and that debug output starts only once turned on.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.zaltavik.analysis.utils.SdkLifecycleUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void theDeviceIdIsMadeOnceAndKept() {
        // With no context and no settings store yet, no id can be made, so the result is empty.
        assertEquals("", ALYSDKApi.getDeviceIdWithInit(null));

        // With a context the settings are initialized, so a new id is made and stored.
        String id = ALYSDKApi.getDeviceIdWithInit(context());
        assertFalse(id.isEmpty());
        assertEquals(id, ALYSDKApi.getDeviceId());
        // a later run reads the same settings
        SdkLifecycleUtil.init(context());
        // Passing null here shows the id now comes from the store alone.
        assertEquals(id, ALYSDKApi.getDeviceIdWithInit(null));
    }

    @Test
    public void deviceAndSystemInfoCarryTheDevicesValues() throws Exception {
        JSONObject device = new JSONObject(ALYSDKApi.getDeviceInfo(context()));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(context().getPackageName(), device.getString("package"));
        // the real Play services client refuses under Robolectric: no Play services, and the main thread
        assertEquals("", device.getString("gaid"));

        JSONObject system = new JSONObject(ALYSDKApi.getSystemInfo(context()));
        assertEquals("Android " + Build.VERSION.RELEASE, system.getString("os"));
        assertEquals(Build.VERSION.SDK_INT, system.getInt("apiLevel"));
    }

    @Test
    public void setDebugLogTurnsTheDebugOutputOn() {
        // Debug is off at this point, so this event's log line never reaches ShadowLog.
        ALYSDKApi.logEvent("quiet_event", "v");
        ALYSDKApi.setDebugLog(true);
        ALYSDKApi.logEvent("loud_event", "v");

        // ShadowLog keeps every line logged under the SDK's tag during the test, so both checks
        // read one list.
        String logs = ShadowLog.getLogsForTag("ALYSDK").toString();
        assertFalse(logs.contains("quiet_event"));
        assertTrue(logs.contains("logEvent key: loud_event"));
    }
}
