/*
 * Wraps one string that the constructor sets and nothing later changes.
 */
package com.zaltavik.analysis.basicdata.conversion;

/**
 * 回写的data
 */
public class ConversionData {

    private final String data;

    public ConversionData(String data) {
        this.data = data;
    }
}
