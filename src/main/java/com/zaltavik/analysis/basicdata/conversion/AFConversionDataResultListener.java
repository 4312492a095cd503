package com.zaltavik.analysis.basicdata.conversion;

import app.net.request.ResultCallback;

/**
 * 归因数据回写的回调
 */
public interface AFConversionDataResultListener extends ResultCallback {

}
