package com.zaltavik.analysis.basicdata.useradlayer;

import app.net.request.ResultCallback;

/**
 * 用户广告层级的回调
 */
public interface UserAdLayerDataListener extends ResultCallback {

}
