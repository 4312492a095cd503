/*
 * Fetches the remote config for this app key, with the ab parameter, from ServerConfig's config
 * URL, sending the header built from the controller's context.
 */
package app.net.request;

import com.zaltavik.analysis.utils.HeaderUtil;

import app.analytics.AnalyticsController;
import app.remote.server.ServerConfig;

import java.util.Map;

/**
 * Fetches the remote config for this user.
 */
public class ConfigRequest extends BaseRequest {

    @Override
    public Map getRequestParams() {
        // The ab parameter is added before the app key on every call.
        addAbParam();
        putParam("pid", AnalyticsController.getInstance().getConfig().appKey);
        return params;
    }

    @Override
    public String getUrl() {
        return ServerConfig.getConfigUrl();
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
