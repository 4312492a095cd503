package com.zaltavik.analysis.basicdata.userdllayer;

import app.net.request.ResultCallback;

/**
 * 深度层次回写的回调
 */
public interface UserDlLayerDataListener extends ResultCallback {

}
