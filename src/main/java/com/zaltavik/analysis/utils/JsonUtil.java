/*
 * Turns a map into compact org.json text, such as {"c":"3"} for one entry.
 */
package com.zaltavik.analysis.utils;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {

    /**
     * Nested maps and lists become JSON objects and arrays.
     */
    public static String toJson(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
