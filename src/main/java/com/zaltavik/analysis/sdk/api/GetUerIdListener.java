package com.zaltavik.analysis.sdk.api;

import app.net.request.ResultCallback;

/**
 * 获得自有用户id的回调: onSuccess gets the user id, onFail the error.
 */
public interface GetUerIdListener extends ResultCallback {

}
