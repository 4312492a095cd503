/*
 * Holds the SDK's fixed names: preference keys, database and file names, remote config fields,
 * HTTP header names and values, and the reflection names for the storage volume lookup. The one
 * mutable value is serverAddress, taken from the alysdk.server system property. ServerConfig
 * builds every URL from it, so an empty value leaves all URLs empty.
 */
package app.config;

import android.text.TextUtils;

/**
 * Names and fixed values the SDK uses: settings keys, file names, the events table, request
 * headers, and the server address.
 */
public class ConfigKeys {

    /**
     * The Java system property that holds the server's address, for example
     * "http://127.0.0.1:8080".
     */
    public static final String SERVER_ADDRESS_PROPERTY = "alysdk.server";

    /**
     * Read when the class loads, with "" when the property is missing. A later change to the
     * property is picked up only when reloadAndVerify reads it again.
     */
    public static String serverAddress = System.getProperty(SERVER_ADDRESS_PROPERTY, "");

    public static final String PREFS_NAME = "aly_sdk";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_CUSTOMER_ID = "customer_id";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_DISABLE_PRIVACY = "disable_privacy";
    public static final String KEY_LAST_ACTIVE_TIME = "last_active_time";
    public static final String KEY_CI_FLAG = "ci_flag";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String savedAfIdKey = "saved_afid";

    public static final String DB_NAME_PREFIX = "aly_events_";
    /**
     * The table that DbInitializer creates, that EventConverter inserts into, and that
     * EventBuilder reads, marks and deletes from.
     */
    public static final String TABLE_EVENTS = "events";
    public static final String CONFIG_FILE_PREFIX = "aly_config";
    public static final String DEBUG_FLAG_FILE = "aly_debug.flag";

    /** Remote config answer: its version and content, each event's enabled field, the layer values. */
    public static final String FIELD_CONFIG_VERSION = "version";
    public static final String FIELD_CONFIG_CONTENT = "content";
    public static final String FIELD_EVENT_ENABLED = "enabled";
    public static final String FIELD_PAY_USER_LAYER = "payUserLayer";
    public static final String FIELD_USER_AD_LAYER = "userAdLayer";
    /** Keys of the remote config as the controller keeps it. */
    public static final String KEY_CONFIG_VERSION = "configVersion";
    public static final String KEY_EVENT_FILTER = "eventFilter";

    public static final String launchEventKey = "app_launch";

    public static final String deviceInfoParamKey = "deviceInfo";
    public static final String contentTypeHeader = "Content-Type";
    /**
     * Same value as postContentType.
     */
    public static final String defaultContentType = "application/x-www-form-urlencoded; charset=UTF-8";
    public static final String postContentType = "application/x-www-form-urlencoded; charset=UTF-8";
    public static final String jsonContentType = "application/json; charset=UTF-8";
    public static final String acceptHeader = "Accept";
    public static final String acceptHeaderValue = "application/json";
    public static final String connectionHeader = "Connection";
    public static final String connectionHeaderValue = "close";
    public static final String customHeader = "X-Aly-Client";

    /** Storage volume lookup by reflection (ALYSDCardUtil). */
    public static final String volumeInfoClassName = "android.os.storage.StorageVolume";
    /**
     * Method names looked up by reflection on the StorageVolume class named above.
     */
    public static final String getVolumesMethodName = "getVolumeList";
    public static final String getPathMethodName = "getPath";
    public static final String isRemovableMethodName = "isRemovable";

    /**
     * Re-reads the server address setting; false when it is empty.
     */
    public static boolean reloadAndVerify() {
        // Updates the shared field, so URLs that ServerConfig builds afterwards use the new
        // address.
        serverAddress = System.getProperty(SERVER_ADDRESS_PROPERTY, "");
        // Only emptiness is checked, so any non-empty text returns true, even one that is not a
        // URL.
        return !TextUtils.isEmpty(serverAddress);
    }
}
