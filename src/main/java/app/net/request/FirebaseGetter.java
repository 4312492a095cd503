/*
 * Sends the id given to the constructor, the ab group and the app key as query parameters to
 * ServerConfig's address, retrying while the network is up and fewer than three failures have been
 * counted.
 */
package app.net.request;

import com.zaltavik.analysis.utils.HeaderUtil;
import com.zaltavik.analysis.utils.SdkLogger;

import app.analytics.AnalyticsController;
import app.remote.server.ServerConfig;

import java.util.Map;

public class FirebaseGetter extends BaseGetter {
    private static String pidKey = "pid";
    private static String firebaseIdKey = "firebaseId";
    private String firebaseId = "";

    public FirebaseGetter(String firebaseId) {
        this.firebaseId = firebaseId;

    }

    @Override
    public Map buildParams() {
        // Null makes the base task stop quietly, without calling the listener.
        if (!AnalyticsController.getInstance().isStarted()) {
            SdkLogger.warn(" please call setFirebaseId after initializing TASDK");
            return null;
        }
        addAbParam();
        addParam(firebaseIdKey, firebaseId);
        addParam(pidKey, AnalyticsController.getInstance().getConfig().appKey);
        // Returns the field map itself, so the device info and token the base task adds reach the
        // request.
        return params;
    }

    @Override
    public String getUrl() {
        return ServerConfig.getFirebaseUrl();
    }

    @Override
    public String getExtraHeader() {
        return HeaderUtil.buildHeaderValue(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // Failures with counts 0, 1 and 2 each restart, so a fourth failure, at count 3, goes to
        // onError.
        return getFailCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }
}
