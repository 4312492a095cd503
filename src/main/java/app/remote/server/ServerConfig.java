/*
 * Builds every server URL by appending a fixed path to ConfigKeys.serverAddress. The address is
 * read on each call, so a reload takes effect for URLs built afterwards.
 */
package app.remote.server;

import android.text.TextUtils;

import app.config.ConfigKeys;

/**
 * The server's URLs, all built from the server address setting; "" while it is not set.
 */
public class ServerConfig {

    private static String build(String path) {
        if (TextUtils.isEmpty(ConfigKeys.serverAddress)) {
            return "";
        }
        return ConfigKeys.serverAddress + path;
    }

    public static String getUserIdUrl() {
        return build("/user");
    }

    public static String getConfigUrl() {
        return build("/config");
    }

    public static String getEventsUrl() {
        return build("/events");
    }

    public static String getFirebaseUrl() {
        return build("/firebase");
    }

    public static String getAfIdUrl() {
        return build("/afid");
    }

    public static String getConversionUrl() {
        return build("/conversion");
    }

    public static String getUserDlUrl() {
        return build("/userdl");
    }
}
