/*
 * Posts the app's conversion or DL data, together with the ab parameter and app key, to whatever
 * URL it was given. The server's answer goes back through the listener that AnalyticsDataManager
 * sets.
 */
package app.net.request;

import com.zaltavik.analysis.utils.HeaderUtil;

import app.analytics.AnalyticsController;

import java.util.Map;

/**
 * Sends the app's conversion or DL data to the given URL; the server answers with the data it
 * keeps for this user.
 */
public class DataGetter extends BaseGetter {

    /**
     * Fixed at construction; it may be "" when the server address is unset.
     */
    private final String url;
    private final String data;

    public DataGetter(String url, String data) {
        this.url = url;
        this.data = data;
    }

    @Override
    public Map buildParams() {
        addAbParam();
        // The caller's text as given, for example "campaign=spring" from the example app.
        addParam("data", data);
        addParam("pid", AnalyticsController.getInstance().getConfig().appKey);
        return params;
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }

    @Override
    public String getExtraHeader() {
        return HeaderUtil.buildHeaderValue(AnalyticsController.getInstance().getContext());
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean shouldRetry() {
        // Another try is allowed only while getFailCount is below 2 and the network is up.
        return getFailCount() < 2 && AnalyticsController.getInstance().isNetworkAvailable();
    }
}
