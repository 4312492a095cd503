package com.zaltavik.analysis.basicdata.payuserlayer;

import app.net.request.ResultCallback;

/**
 * 付费用户层级的回调
 */
public interface PayUserLayerDataListener extends ResultCallback {

}
