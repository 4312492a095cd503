/*
 * Asks the server for this device's user id, sending the device id, customer id and app key to
 * ServerConfig's user URL. AnalyticsDataManager.refresh starts it and reads groupId, ab and userId
 * from the answer.
 */
package app.net.request;

import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.HeaderUtil;

import app.analytics.AnalyticsController;
import app.remote.server.ServerConfig;

import java.util.Map;

/**
 * Asks the server for the user id of this device, sending the device and the customer id.
 */
public class UserIdRequest extends BaseHttpRequest {

    @Override
    public Map getRequestParams() {
        AnalyticsController controller = AnalyticsController.getInstance();
        // The device id comes from DeviceInfoUtil, separate from the customer id the controller
        // keeps.
        putParam("deviceId", DeviceInfoUtil.getDeviceId());
        putParam("customerId", controller.getCustomerId());
        putParam("pid", controller.getConfig().appKey);
        return params;
    }

    @Override
    public String getUrl() {
        return ServerConfig.getUserIdUrl();
    }

    @Override
    public String getHeaderValue() {
        return HeaderUtil.buildHeaderValue(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // Another try is allowed only while getRetryCount is below 2 and the network is up.
        return getRetryCount() < 2 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowsNullParams() {
        return false;
    }
}
