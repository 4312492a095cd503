/*
 * Uploads one batch of event rows in a single request and never retries. The dispatcher marks
 * failed rows as waiting again, so a later flush resends them. The rows come from storage's
 * LOAD_EVENTS query, so each one carries the events table's columns.
 */
package app.net.request;

import android.content.ContentValues;

import com.zaltavik.analysis.utils.HeaderUtil;
import com.zaltavik.analysis.utils.JsonUtil;

import app.analytics.AnalyticsConfig;
import app.analytics.AnalyticsController;
import app.remote.server.ServerConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads one batch of events. The query holds the user id, customer id, app key and custom
 * params; the body one "ev" field per event: key, value type, time, device id and the encoded
 * value, tab-separated.
 */
public class EventPoster extends BasePoster {

    /**
     * The batch as storage read it, at most fifty rows.
     */
    private final List<ContentValues> rows;

    public EventPoster(List<ContentValues> rows) {
        this.rows = rows;
    }

    @Override
    public Map buildParams() {
        AnalyticsController controller = AnalyticsController.getInstance();
        AnalyticsConfig config = controller.getConfig();
        Map<String, String> params = new HashMap<>();
        // Sent under the name token, but it holds the config's user id.
        addParam(params, "token", config.userId);
        addParam(params, "customerId", controller.getCustomerId());
        addParam(params, "pid", config.appKey);
        // Sent only when custom params exist, as JSON text.
        if (config.customParams != null && !config.customParams.isEmpty()) {
            addParam(params, "params", JsonUtil.toJson(config.customParams));
        }
        return params;
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }

    @Override
    public String buildBody() {
        StringBuilder body = new StringBuilder();
        for (ContentValues row : rows) {
            // A row with key "purchase", valueType 3, time 1000, no deviceId and value "abc" gives
            // "purchase\t3\t1000\t\tabc", sent as ev=purchase%093%091000%09%09abc.
            String line = row.getAsString("eventKey") + "\t" + row.getAsString("valueType") + "\t" + row.getAsString("time")
                    + "\t" + orEmpty(row.getAsString("deviceId")) + "\t" + orEmpty(row.getAsString("value"));
            // Repeated ev fields are joined with '&', as in a form body.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append("ev=").append(URLEncoder.encode(line, StandardCharsets.UTF_8));
        }
        return body.toString();
    }

    /**
     * Turns a missing value into "", so the line always keeps five tab-separated fields in the
     * same positions.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getUrl() {
        return ServerConfig.getEventsUrl();
    }

    @Override
    public String getExtraHeader() {
        return HeaderUtil.buildHeaderValue(AnalyticsController.getInstance().getContext());
    }

    /**
     * A failed batch goes back to waiting; the dispatcher sends it again later.
     */
    @Override
    public boolean shouldRetry() {
        return false;
    }
}
