/*
 * Static facade that forwards app calls to the AnalyticsController singleton and its shared
 * config. The event methods follow one path. If the controller reports a refresh is due, a launch
 * event is queued first. The key is then checked against the controller's allow rule, the value is
 * encoded with EventConverter, and a high-priority PendingEvent tagged with a value type from
 * ALYSDKConstant is queued. Custom params live in a map on the controller config that is created
 * lazily as a ConcurrentHashMap. Every init variant ends in the controller's start call.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.SdkLifecycleUtil;
import com.zaltavik.analysis.utils.SdkLogger;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;
import app.tracking.EventConverter;
import app.tracking.EventLevel;
import app.tracking.PendingEvent;
import app.net.request.callback.PayloadEvent;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对外提供接口方法
 */
public class ALYSDKApi {

    /**
     * 获得user params
     *
     * @return 自定义参数
     */
    public static Map<String, String> getCustomParams() {
        // The map is created on first use, so callers get the live config map rather than null,
        // and writes to it change what the controller holds.
        if (null == AnalyticsController.getInstance().getConfig().customParams) {
            AnalyticsController.getInstance().getConfig().customParams = new ConcurrentHashMap<>();
        }
        return AnalyticsController.getInstance().getConfig().customParams;
    }


    /**
     * 设置user params
     *
     * @param params 输入的map
     */
    public static void putUserParams(Map<String, String> params) {
        // Null or empty input returns before any map is created, so such a call leaves
        // customParams as it was, possibly still null.
        if (null == params || params.size() == 0) {
            return;
        }
        if (null == AnalyticsController.getInstance().getConfig().customParams) {
            AnalyticsController.getInstance().getConfig().customParams = new ConcurrentHashMap<>();
        }
        // putAll overwrites values for keys already present; the ConcurrentHashMap created here
        // rejects null keys and values, so a map holding one makes this throw.
        AnalyticsController.getInstance().getConfig().customParams.putAll(params);
    }


    /**
     * 设置firebaseID
     */
    public static void setFirebaseId(String firebaseId) {
        // Null or empty ids are only logged and never reach the controller, so any id set earlier
        // stays in place.
        if (TextUtils.isEmpty(firebaseId)){
            SdkLogger.warn("firebaseId is empty ");
            return;
        }
        AnalyticsController.getInstance().setFirebaseId(firebaseId);
    }


    /**
     * 获得自有用户id
     *
     * @param listener 回调接口
     */
    public static void requestUserId(GetUerIdListener listener) {
        AnalyticsController.getInstance().removeUserIdListener(listener);
    }


    /**
     * 设置callbackId数据回写
     *
     * @param dataCallBackListener 回调接口
     */
    public static void setDataCallback(PayloadEvent dataCallBackListener) {
        AnalyticsController.getInstance().addAdPayload(dataCallBackListener);
    }


    /**
     * 设置callbackId数据回写
     *
     * @param callbackId       回调接口id
     * @param userDlLayerDataListener 回调接口
     */
    public static void fetchUserDlData(String callbackId, UserDlLayerDataListener userDlLayerDataListener) {
        AnalyticsController.getInstance().getUserDlData(callbackId, userDlLayerDataListener);
    }

    public static boolean isInitialized() {
        return AnalyticsController.getInstance().isStarted();
    }


    public static void reportLaunchEvent() {
        // The launch value is the current clock reading in milliseconds turned into a decimal
        // string before encoding; for example, a reading of 12345 is encoded from "12345".
        String encodedValue = EventConverter.encodeValue(System.currentTimeMillis() + "");
        PendingEvent event = EventConverter.createEvent(ConfigKeys.launchEventKey, ALYSDKConstant.EVENT_STRING_VALUE, EventLevel.ALYEventLevel_High_Prority, encodedValue);
        AnalyticsController.getInstance().queuePendingEvent(event);
        AnalyticsController.getInstance().updateLastActiveTime();
    }


    /**
     * 打点eventKey-String Event
     *
     * @param key 事件key
     * @param val 事件value
     */
    public static void logEvent(String key, String val) {
        // A due refresh queues a launch event ahead of this one, even when the key is rejected
        // just below.
        if (AnalyticsController.getInstance().shouldRefresh()){
            reportLaunchEvent();
        }
        // Disallowed keys are dropped silently, after any launch event was already queued.
        if (!AnalyticsController.getInstance().isTrackingAllowed(key)) {
            return;
        }
        String encodedValue = val;
        //只保留key
        if (TextUtils.isEmpty(encodedValue)) {
            // A null or empty value is sent as an empty string without encoding, so the event
            // carries only its key.
            encodedValue = "";
        } else {
            encodedValue = EventConverter.encodeValue(encodedValue);
            // If encoding a non-empty value yields null or empty, the whole event is dropped
            // rather than sent with a blank value.
            if (TextUtils.isEmpty(encodedValue)) {
                return;
            }
        }
        if (ALYSDKConstant.debugEnabled) {
            // The debug line prints the raw val, not the encoded form that is queued.
            SdkLogger.debug("logEvent key: " + key + ", value: " + val);
        }
        PendingEvent event = EventConverter.createEvent(key, ALYSDKConstant.EVENT_STRING_VALUE, EventLevel.ALYEventLevel_High_Prority, encodedValue);
        AnalyticsController.getInstance().queuePendingEvent(event);
    }


    /**
     * 深度数据回写
     *
     * @param callbackParamsMap    回写参数
     * @param userDlLayerDataListener 回调接口
     */
    public static void fetchUserData(final Map<String, Object> callbackParamsMap, final UserDlLayerDataListener userDlLayerDataListener) {
        AnalyticsController.getInstance().getUserDlDataFromMap(callbackParamsMap, userDlLayerDataListener);
    }


    /**
     * CP SDK 内部init主方法
     *
     * @param context   上下文
     * @param appKey    SDK提供的appKey
     * @param channelId SDK提供的channelID
     */
    public static void init(Context context, final String appKey, final String channelId) {
        // Uses flag true and no callback; initWithCallback differs only by passing its callback,
        // and initWithFlag only by passing its flag.
        AnalyticsController.getInstance().start(context, appKey, channelId, true, null);
    }


    /**
     * CP SDK 内部init主方法
     *
     * @param context   上下文
     * @param appKey    SDK提供的appKey
     * @param channelId SDK提供的channelID
     */
    public static void initWithCallback(Context context, final String appKey, final String channelId, InitCallback initCallback) {
        AnalyticsController.getInstance().start(context, appKey, channelId, true, initCallback);
    }


    /**
     * CP SDK 内部init方法
     *
     * @param context   安卓上下文
     * @param appKey    SDK提供的appKey
     * @param channelId SDK提供的channelID
     * @param flag      初始化标志
     */
    public static void initWithFlag(Context context, final String appKey, final String channelId, boolean flag) {
        AnalyticsController.getInstance().start(context, appKey, channelId, flag, null);
    }


    /**
     * 打点eventKey-List Event
     *
     * @param key 事件key
     */
    public static void logEventList(String key, java.util.List<Map<String, String>> list) {
        if (AnalyticsController.getInstance().shouldRefresh()){
            reportLaunchEvent();
        }
        if (!AnalyticsController.getInstance().isTrackingAllowed(key)) {
            return;
        }
        // encodeList runs before any null check, so a null list is handed to it as well.
        String encodedValue = EventConverter.encodeList(list);
        // Only a non-null list whose encoding comes back null or empty is dropped; a null list
        // goes on and is queued with whatever encodeList returned for it.
        if (null != list && TextUtils.isEmpty(encodedValue)) {
            return;
        }
        if (ALYSDKConstant.debugEnabled) {
            SdkLogger.debug("logEvent key: " + key + ", value: " + list);
        }
        // EVENT_LIST_VALUE marks the value as an encoded list of maps, unlike the single-string
        // type used by logEvent.
        PendingEvent event = EventConverter.createEvent(key, ALYSDKConstant.EVENT_LIST_VALUE, EventLevel.ALYEventLevel_High_Prority, encodedValue);
        AnalyticsController.getInstance().queuePendingEvent(event);
    }


    /**
     * 打点eventKey-Map Event
     *
     * @param key   事件key
     * @param value 事件参数
     */
    public static void logEventMap(String key, Map<String, String> value) {
        // The map is wrapped in a one-element list so it shares logEventList's refresh, allow and
        // encoding steps; a null map becomes one null element, so the list itself is never null
        // there.
        java.util.List<Map<String, String>> list = new ArrayList<>();
        list.add(value);
        logEventList(key, list);
    }


    /**
     * 打点eventKey-没参数事件
     *
     * @param key
     */
    public static void logEventKey(String key) {
        // Same refresh and allow checks as the other log methods, but nothing is encoded: the
        // event is built with a null value and type EVENT_KEY_ONLY.
        if (AnalyticsController.getInstance().shouldRefresh()){
            reportLaunchEvent();
        }
        if (!AnalyticsController.getInstance().isTrackingAllowed(key)) {
            return;
        }
        if (ALYSDKConstant.debugEnabled) {
            SdkLogger.debug("logEvent key: " + key);
        }
        PendingEvent event = EventConverter.createEvent(key, ALYSDKConstant.EVENT_KEY_ONLY, EventLevel.ALYEventLevel_High_Prority, null);
        AnalyticsController.getInstance().queuePendingEvent(event);
    }


    /**
     * 自定义参数清除接口
     */
    public static void clearCustomParams() {
        // Clears entries in place instead of replacing the map, so a map returned earlier by
        // getCustomParams also reads empty; a map never created stays null.
        if (null != AnalyticsController.getInstance().getConfig().customParams) {
            AnalyticsController.getInstance().getConfig().customParams.clear();
        }
    }


    /**
     * 打点eventKey-deviceId Event
     *
     * @param key 事件key
     */
    public static void logEventWithDeviceId(String key) {
        if (AnalyticsController.getInstance().shouldRefresh()){
            reportLaunchEvent();
        }
        if (!AnalyticsController.getInstance().isTrackingAllowed(key)) {
            return;
        }
        // The value is always the encoded constant "1"; the device id travels in its own field set
        // after the event is created.
        String encodedValue = EventConverter.encodeValue("1");
        // Only a null encoding stops the event here; an empty string would still be queued.
        if (encodedValue == null) {
            return;
        }
        PendingEvent event = EventConverter.createEvent(key, ALYSDKConstant.EVENT_WITH_ID, EventLevel.ALYEventLevel_High_Prority, encodedValue);
        // The id is read from DeviceInfoUtil at log time, not held by this class.
        event.deviceId = DeviceInfoUtil.getDeviceId();
        AnalyticsController.getInstance().queuePendingEvent(event);
    }


    /**
     * SDK主动释放内部事务管理器
     */
    public static void flushEvents() {
        AnalyticsController.getInstance().disablePrivacyAccess();
    }


    /**
     * CP控制是否打印debug日志
     *
     * @param allow
     */
    public static void setDebugLog(boolean allow) {
        // Sets the static flag that the log methods read before printing debug lines; it applies
        // from the next call.
        ALYSDKConstant.debugEnabled = allow;
    }


    /**
     * 获得SDK禁用状态
     *
     * @return true: disable ; false: enable
     */
    public static boolean isEnabled() {
        return AnalyticsController.getInstance().isPrivacyDisabled();
    }


    /**
     * 获取DeviceInfo
     *
     * @param context
     */
    public static String getDeviceInfo(Context context) {
        String result = "";
        try {
            // Any Throwable from the lookup is swallowed and the empty string returned, so callers
            // cannot tell a failure from empty info.
            result = DeviceInfoUtil.getDeviceInfo(context);
        } catch (Throwable e) {
        }
        return result;
    }


    /**
     * 获得afid
     *
     * @param conversionDataListener afid result
     */
    public static void getConversionData(String af, AFConversionDataResultListener conversionDataListener) {
        AnalyticsController.getInstance().getConversionData(af, conversionDataListener);
    }


    /**
     * 深度数据回写
     *
     * @param conversionParams    回写参数
     * @param conversionDataListener 回调接口
     */
    public static void getConversionDataWithParams(final Map<String, Object> conversionParams, final AFConversionDataResultListener conversionDataListener) {
        AnalyticsController.getInstance().getConversionDataFromMap(conversionParams, conversionDataListener);
    }


    /**
     * 获取sessionid
     */
    public static String getSessionId() {
        return AnalyticsController.getInstance().getCustomerId();
    }


    /**
     * 获取SystemInfo
     *
     * @param context
     */
    public static String getSystemInfo(Context context) {
        String result = "";
        try {
            // Same pattern as getDeviceInfo: any Throwable gives the empty string.
            result = DeviceInfoUtil.getSystemInfo(context);
        } catch (Throwable e) {
        }
        return result;
    }


    /**
     * 请主动调用该方法获取设备id
     *
     * @param context
     */
    public static String getDeviceIdWithInit(Context context) {
        // If the lifecycle helper is already set up, the id is read directly. Otherwise a non-null
        // context sets it up first, and a null context gives the empty string.
        if (SdkLifecycleUtil.isInitialized()) {
            return DeviceInfoUtil.getDeviceId();
        }
        if (null != context) {
            SdkLifecycleUtil.init(context);
            return DeviceInfoUtil.getDeviceId();
        }
        return "";
    }

    public static String getDeviceId() {
        // Unlike getDeviceIdWithInit, this reads the id without setting up the lifecycle helper
        // first.
        return DeviceInfoUtil.getDeviceId();
    }


    /**
     * 注册 pay user listener
     *
     * @param listener
     */
    public static void setPayUserListener(PayUserLayerDataListener listener) {
        AnalyticsController.getInstance().setPayUserListener(listener);
    }


    /**
     * 获得uid
     *
     * @return uid
     */
    public static String getAppUserId() {
        return AnalyticsController.getInstance().getConfig().userId;
    }


    /**
     * 注册ad layer回调用户让其设置用户信息
     *
     * @param listener 回调
     */
    public static void setUserAdListener(UserAdLayerDataListener listener) {
        AnalyticsController.getInstance().setUserAdListener(listener);
    }


    /**
     * 获得firebaseId
     *
     * @return 当前firebaseId
     */
    public static String getFirebaseId() {
        return AnalyticsController.getInstance().getConfig().firebaseId;
    }


    /**
     * 添加用户的自有id,
     *
     * @param listener 回调实例
     */
    public static void addUserIdListener(GetUerIdListener listener) {
        AnalyticsController.getInstance().requestUserId(listener);
    }


    /**
     * 失活afid
     */
    public static void invalidateAfid(String afid) {
        // Null or empty values are only logged and never reach the controller.
        if (TextUtils.isEmpty(afid)){
            SdkLogger.warn("invalidated afid ");
            return;
        }
        AnalyticsController.getInstance().setAfid(afid);
    }


    /**
     * 设置session id
     *
     * @param sid 指定session id
     */
    public static void setUserId(String sid) {
        // getSessionId reads back the same controller customer id that this method sets.
        AnalyticsController.getInstance().setCustomerId(sid);
    }


}
