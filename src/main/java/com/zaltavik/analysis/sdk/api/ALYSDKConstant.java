package com.zaltavik.analysis.sdk.api;

/**
 * SDK 常量类
 */
public class ALYSDKConstant {

    /**
     * SDK版本号
     */
    public static final int VERSION_CODE = 4110;
    /**
     * Must stay in step with VERSION_CODE: 4110 is these four digits run together.
     */
    public static final String VERSION_NAME = "4.1.1.0";
    /**
     * 字符集
     */
    public static final String CHARSET_NAME = "UTF-8";

    /**
     * 数据统计业务类型, 默认为1
     */
    public static final int TYPE_DEFAULT = 1;
    /**
     * 特性开关, 默认为false
     */
    public static final boolean FEATURE_FLAG = false;
    /**
     * 日志打印开关
     */
    public static boolean debugEnabled;
    /**
     * 采集数据开关
     */
    public static boolean enableCollect = true;

    /** 事件值类型, 取值不同, 以不同的方式上报
     * 外层单个key
     */
    static final int EVENT_KEY_ONLY = 3;
    /**
     * 外层单个key-value(String)
     */
    static final int EVENT_STRING_VALUE = 4;
    /**
     * 外层单个key-value(List<Map<String, String>>), 多Values
     */
   static final int EVENT_LIST_VALUE = 5;
    /**
     * 外层单个key, 附带设备id的场景
     */
    static final int EVENT_WITH_ID = 6;

    /**
     * Separate from debugEnabled; setDebugLog only writes debugEnabled, so this one defaults to
     * false.
     */
    public static boolean sDebugLog;
}
