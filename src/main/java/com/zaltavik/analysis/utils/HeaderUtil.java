/*
 * Builds one header value from the app's package name and the SDK version; it keeps no state and
 * needs only a context.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

public class HeaderUtil {

    /**
     * The app's package and the SDK version, for example "com.example.app/4.1.1.0"; "" without a
     * context.
     */
    public static String buildHeaderValue(Context context) {
        if (context == null) {
            return "";
        }
        return context.getPackageName() + "/" + ALYSDKConstant.VERSION_NAME;
    }
}
