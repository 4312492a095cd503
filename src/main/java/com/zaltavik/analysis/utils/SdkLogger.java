/*
 * Routes the SDK's messages to the platform log under one tag; debugEnabled is read on every call,
 * so switching it takes effect with the next message.
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

/**
 * The SDK's log: log and debug print only while debug is on; warnings always print.
 */
public class SdkLogger {

    private static final String TAG = "ALYSDK";

    public static void log(String msg) {
        if (ALYSDKConstant.debugEnabled) {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (ALYSDKConstant.debugEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
