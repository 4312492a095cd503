/*
 * Renders a map as text for log output, one entry per line, and never throws on a null map.
 */
package com.zaltavik.analysis.utils;

import java.util.Map;

public class MapFormatter {

    /**
     * One "key=value" per line, for the debug log.
     */
    public static String format(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Each entry starts with a newline, so the text begins with one: a map holding a=1
            // gives "\na=1", and an empty map gives "".
            builder.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }
}
