/*
 * Fetches the Google advertising ID through the Play services client and returns an empty string
 * when the info is null or the lookup throws; the null case is logged only when debug logging is
 * on.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdUtil {

    public static String getGaid(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                return adInfo.getId();
            } else {
                if (ALYSDKConstant.debugEnabled) {
                    Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient adInfo is null.");
                }
            }
        } catch (Throwable e) {
            Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient e:" + e);
            e.printStackTrace();
        }
        return "";
    }

}
