/*
 * Every getter and setter checks one static store first, so all of them depend on init having run
 * once.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ConfigKeys;

/**
 * The SDK's persisted values, in SharedPreferences. Before init, reads give empty values and
 * writes are ignored.
 */
public class SdkLifecycleUtil {

    /**
     * Shared by all threads with no synchronization; init sets it and isInitialized only reports
     * whether that has happened.
     */
    private static SharedPreferences preferences;

    public static boolean isInitialized() {
        return preferences != null;
    }

    public static void init(Context context) {
        // Uses the application context, so the store never keeps the caller's shorter-lived
        // context; calling init again points at the same named store.
        preferences = context.getApplicationContext().getSharedPreferences(ConfigKeys.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        // The default is 0, so a stored 0 and a missing key look the same.
        return preferences == null ? 0 : preferences.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        if (preferences != null) {
            // commit writes synchronously and blocks the calling thread until the value is on
            // disk; its boolean result is dropped.
            preferences.edit().putInt(key, value).commit();
        }
    }

    public static long getLong(String key) {
        return preferences == null ? 0L : preferences.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        if (preferences != null) {
            preferences.edit().putLong(key, value).commit();
        }
    }

    public static String getString(String key) {
        return preferences == null ? "" : preferences.getString(key, "");
    }

    public static void putString(String key, String value) {
        if (preferences != null) {
            preferences.edit().putString(key, value).commit();
        }
    }
}
