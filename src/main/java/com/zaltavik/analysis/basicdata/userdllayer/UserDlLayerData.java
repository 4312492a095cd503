/*
 * Wraps a raw data string for the deep-layer write-back and passes it unchanged to the
 * ConversionData constructor.
 */
package com.zaltavik.analysis.basicdata.userdllayer;

import com.zaltavik.analysis.basicdata.conversion.ConversionData;

/**
 * 深度层次的回写的data
 */
public class UserDlLayerData extends ConversionData {

    public UserDlLayerData(String data) {
        super(data);
    }

}
