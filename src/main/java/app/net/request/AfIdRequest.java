/*
 * Sends an id value to the server through BaseRequest, so each attempt also waits for a user id
 * and carries it as the token param. The id is stored locally once the server answers.
 * getRequestParams adds the id only when it differs from the stored copy, so resending the same id
 * carries just the app key, ab group, device info and token. No request is made before the
 * analytics controller has started.
 */
package app.net.request;

import android.text.TextUtils;

import com.zaltavik.analysis.utils.HeaderUtil;
import com.zaltavik.analysis.utils.SdkLifecycleUtil;
import com.zaltavik.analysis.utils.SdkLogger;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;
import app.remote.server.ServerConfig;

import java.util.Map;

public class AfIdRequest extends BaseRequest {

    private static String pidKey = "pid";
    private static String afidKey = "afid";
    private String afId = "";

    public AfIdRequest (String afId) {
        this.afId = afId;
        // The id counts as sent, and is saved, once the server has answered.
        setListener(new ResponseListener() {
            @Override
            public void onResponse(String response, int code) {
                SdkLifecycleUtil.putString(ConfigKeys.savedAfIdKey, AfIdRequest.this.afId);
            }

            @Override
            public void onError(String errorMsg, int code) {
            }
        });
    }

    /**
     * Empty input counts as unchanged, so no afid param is sent. A missing stored value counts as
     * changed.
     */
    private boolean isAfIdChanged(String newAfId) {
        if (!TextUtils.isEmpty(newAfId)) {
            String localAfId = SdkLifecycleUtil.getString(ConfigKeys.savedAfIdKey);
            return localAfId == null || !localAfId.equals(newAfId);
        }
        return false;
    }

    @Override
    public Map getRequestParams() {
        AnalyticsController controller = AnalyticsController.getInstance();
        if (!controller.isStarted()) {
            SdkLogger.warn(" please call setAFid after initializing TASDK");
            // With a null map the base task stops without a listener call or a retry.
            return null;
        }
        addAbParam();
        // params persists across retries, so afid stays in the map on a retry.
        if (isAfIdChanged(afId)) {
            putParam(afidKey, afId);
        }
        putParam(pidKey, controller.getConfig().appKey);
        return params;
    }

    @Override
    public String getUrl() {
        return ServerConfig.getAfIdUrl();
    }

    @Override
    public String getHeaderValue() {
        return HeaderUtil.buildHeaderValue(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // The count is read before each increment, so with the network up there are at most four
        // attempts. Failures at counts 0, 1 and 2 retry, and a failure at count 3 calls onError.
        return getRetryCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowsNullParams() {
        return false;
    }
}
