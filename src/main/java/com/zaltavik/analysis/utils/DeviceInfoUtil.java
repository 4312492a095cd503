/*
 * Gathers facts about the device, the running process and the network, and reads and writes small
 * files, as static helpers with no state of their own. The device id is the one value that
 * persists: getDeviceId keeps it through SdkLifecycleUtil, so it stays empty until that class is
 * initialized, and getDeviceInfo embeds it. getDeviceInfo and getSystemInfo build fresh JSON on
 * every call, and isAppForeground relies on getProcessName to pick out this process.
 */
package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device, process and file helpers.
 */
public class DeviceInfoUtil {

    /**
     * Ignores the context and always returns the same constant.
     */
    public static int getType(Context context) {
        return ALYSDKConstant.TYPE_DEFAULT;
    }

    /**
     * The name comes from the platform for the calling process, not from the context.
     */
    public static String getProcessName(Context context) {
        return Application.getProcessName();
    }

    /**
     * The whole file as UTF-8; "" when it is missing or unreadable.
     */
    public static String readFile(File file) {
        // Any exception, a missing file included, yields the same "" as an empty file, so callers
        // cannot tell the two apart.
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces the file's content.
     */
    public static void writeFile(String content, File file) {
        try {
            // With no options, Files.write creates the file or truncates it first; a failure, a
            // null content included, is only printed, so the caller never learns the write was
            // lost.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when this process runs at foreground importance.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service and a null process list are both treated as background.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String processName = getProcessName(context);
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The first entry matching either this pid or this process name decides the answer;
            // later entries are never looked at.
            if (info.pid == Process.myPid() || info.processName.equals(processName)) {
                // Only IMPORTANCE_FOREGROUND counts, so a visible or service importance gives
                // false.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        // Only the active network is checked; no service or no active network means not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A random id made on first use and kept in the SDK's settings; "" before those are
     * initialized.
     */
    public static synchronized String getDeviceId() {
        // Before init this returns "" without making an id, so nothing is stored that a later call
        // would have to replace.
        if (!SdkLifecycleUtil.isInitialized()) {
            return "";
        }
        // The method is synchronized, so two threads that both find no id cannot each store a
        // different UUID.
        String deviceId = SdkLifecycleUtil.getString(ConfigKeys.KEY_DEVICE_ID);
        // Covers both a missing key and a stored empty value, since getString gives "" for either.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SdkLifecycleUtil.putString(ConfigKeys.KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    /**
     * The device as JSON. The advertising id is there only while collection is on and access to
     * privacy info is not disabled.
     */
    public static String getDeviceInfo(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // Before SdkLifecycleUtil is initialized this entry is the empty string.
        json.put("deviceId", getDeviceId());
        json.put("brand", Build.BRAND);
        json.put("model", Build.MODEL);
        json.put("package", context.getPackageName());
        json.put("sdkVersion", ALYSDKConstant.VERSION_NAME);
        // Both conditions are read on each call, so the same device gets a gaid before privacy is
        // disabled and none after.
        if (ALYSDKConstant.enableCollect && !AnalyticsController.getInstance().isPrivacyDisabled()) {
            json.put("gaid", AdvertisingIdUtil.getGaid(context));
        }
        return json.toString();
    }

    /**
     * The system as JSON: OS version, language, time zone and screen size.
     */
    public static String getSystemInfo(Context context) throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject json = new JSONObject();
        json.put("os", "Android " + Build.VERSION.RELEASE);
        json.put("apiLevel", Build.VERSION.SDK_INT);
        // Locale.toString gives forms such as "en_US".
        json.put("language", Locale.getDefault().toString());
        json.put("timeZone", TimeZone.getDefault().getID());
        // Pixels of the current display metrics, so a 1080 by 2340 screen gives "1080x2340".
        json.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        return json.toString();
    }
}
