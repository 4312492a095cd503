/*
 * Runs one HTTP request at a time per instance on a cached thread pool shared by all BasePoster
 * subclasses. By default the request is a POST with the parameters in the URL query and a
 * subclass-built string as the body. start sets the running flag and queues a PosterTask, which
 * gathers the URL and parameters, adds device info to a non-empty map, and writes buildBody as
 * UTF-8. It then reads the reply to a 200. Unlike BaseGetter, it sends without waiting for a user
 * id. Outcomes follow the same rule: onResponse, a retry through start, or onError, with running
 * cleared on each path.
 */
package app.net.request;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.MapFormatter;
import com.zaltavik.analysis.utils.SdkLogger;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BasePoster {

    private boolean running;  // 当前请求器空闲状态
    private int failCount;  // 当前已失败的次数
    // 消息更新回调
    private ResponseListener listener;
    /**
     * Created once, on the first start, and shared by every BasePoster instance, separate from
     * BaseGetter's pool.
     */
    private static ExecutorService executor;
    /**
     * Lives on the outer instance and is reset at the top of each run, so a retry begins with an
     * empty body.
     */
    String responseBody = "";

    /**
     * Same encoding as BaseGetter: URL-encoded name=value pairs placed after ? or &. With urlStr
     * "" it returns just the query, which the debug log below relies on.
     */
    private String buildUrl(Map map, String urlStr) {
        String url = urlStr;
        if (map == null) {
            return url;
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            String value = (String) map.get(name);
            if (bodyBuilder.length() > 0) {
                bodyBuilder.append('&');
            }
            if (value == null) {
                value = "";
            }
            try {
                bodyBuilder.append(URLEncoder.encode(name, "UTF-8"));
                bodyBuilder.append('=');
                bodyBuilder.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        if (url.isEmpty()) {
            url = bodyBuilder.toString();
        } else {
            if (url.contains("?")) {
                url = url + "&" + bodyBuilder.toString();
            } else {
                url = url + "?" + bodyBuilder.toString();
            }
        }
        return url;
    }

    private void setIdle() {
        running = false;
    }

    public void setListener(ResponseListener responseListener) {
        this.listener = responseListener;
    }

    /**
     * Writes into the given map rather than a field; a null map, empty key or null value is
     * ignored.
     */
    public void addParam(Map<String, String> map, String key, String value) {
        if (map == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        map.put(key, value);
    }

    /**
     * May return null only when allowNullParams is true; the URL is then used without a query.
     */
    public abstract Map buildParams();

    public abstract boolean allowNullParams();

    /**
     * When true, a 200 with an empty body goes to onResponse instead of to retry or error.
     */
    public boolean acceptEmptyBody() {
        return false;
    }

    /**
     * Called only when isPost is true, after the headers are set; the result is written as UTF-8
     * bytes.
     */
    public abstract String buildBody();

    public abstract String getUrl();

    /**
     * Returning false sends a GET with no body.
     */
    public boolean isPost() {
        return true;
    }

    /**
     * Ignored while running; the task clears the flag on each exit.
     */
    public void start() {
        if (isRunning()) {
            return;
        }
        running = true;
        if (executor == null) {
            synchronized (BasePoster.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new PosterTask());
        if (ALYSDKConstant.sDebugLog) {
            SdkLogger.debug("startRequest...");
        }
    }

    public abstract String getExtraHeader();

    public boolean isRunning() {
        return running;
    }

    /**
     * The only bound on retries: a true result increments the fail count and calls start again.
     */
    public abstract boolean shouldRetry();

    /**
     * Never reset here, so the count grows across retries and later starts of the same instance.
     */
    public void incrementFailCount() {
        failCount++;
    }

    public int getFailCount() {
        return failCount;
    }

    private class PosterTask implements Runnable {
        /**
         * A fresh task is created per start; keeping the URL and map as fields lets the debug log
         * after sending reuse them.
         */
        URL url = null;
        Map params = null;

        @Override
        public void run() {
            responseBody = "";
            final String urlStr = getUrl();
            // An empty URL is reported as onError("url is null", -400).
            if (TextUtils.isEmpty(urlStr)) {
                setIdle();
                if (listener != null) {
                    listener.onError("url is null", -400);
                }
                return;
            }
            try {
                params = buildParams();
                // Null params with allowNullParams false end the task quietly, with no listener
                // call.
                if (params == null && !allowNullParams()) {
                    setIdle();
                    if(ALYSDKConstant.debugEnabled) {
                        SdkLogger.debug("PosterTask fail: map is null");
                    }
                    return;
                }
                // Device info goes only into a non-empty map that lacks it, so an empty or null
                // map is sent without it.
                if(params != null && params.size() > 0 && !params.containsKey(ConfigKeys.deviceInfoParamKey)){
                    addParam(params, ConfigKeys.deviceInfoParamKey, DeviceInfoUtil.getDeviceInfo(AnalyticsController.getInstance().getContext()));
                }

                String urlWithParam = buildUrl(params, urlStr);
                if(ALYSDKConstant.debugEnabled){
                    SdkLogger.debug("PosterTask urlStr: " + urlWithParam);
                    SdkLogger.debug("PosterTask param: " + MapFormatter.format(params));
                }
                // A throw from buildParams, the device info or a malformed URL lands in the catch
                // and leaves url null, which ends the task below.
                url = new URL(urlWithParam);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (url == null) {
                setIdle();
                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("PosterTask fail: url is null");
                }
                return;
            }

            HttpURLConnection connection = null;
            int code = 0;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Connect timeout 25 s and read timeout 15 s, both given in milliseconds.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setRequestMethod(isPost() ? "POST" : "GET");
                // Redirects are not followed, so a 3xx reply counts as a failure below.
                connection.setInstanceFollowRedirects(false);
                // Both branches send the default content type; only the POST branch enables output
                // for the body.
                if (isPost()) {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.defaultContentType);
                } else {
                    connection.setDoOutput(false);
                    connection.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.defaultContentType);
                }
                connection.setRequestProperty(ConfigKeys.acceptHeader, ConfigKeys.acceptHeaderValue);
                connection.setRequestProperty(ConfigKeys.connectionHeader, ConfigKeys.connectionHeaderValue);
                String extraHeader = getExtraHeader();
                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug(ConfigKeys.customHeader + ": " + extraHeader);
                }
                if (!TextUtils.isEmpty(extraHeader)) {
                    connection.setRequestProperty(ConfigKeys.customHeader, extraHeader);
                }
                // The body must be written before getResponseCode sends the request; a null from
                // buildBody throws here and ends with code 0 and an empty body.
                if (isPost()) {
                    OutputStream out = connection.getOutputStream();
                    String body = buildBody();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }

                code = connection.getResponseCode();

                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("PosterTask http url: " + url);
                    SdkLogger.debug("PosterTask http method: " + (isPost() ? "POST" : "GET"));
                    SdkLogger.debug("PosterTask http param: " + buildUrl(params, ""));
                }

                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("PosterTask http code: " + code);
                }
                // Only a 200 body is read; any other status leaves responseBody empty.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    // Decoded with the platform default charset.
                    responseBody = outputStream.toString();
                    inputStream.close();
                    outputStream.close();
                }

            } catch (Exception e) {
                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("PosterTask exception: " + e);
                }
                e.printStackTrace();
            }finally {
                try {
                    connection.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            // Example: a timeout leaves code 0 and an empty body, so shouldRetry decides between a
            // restart and onError("", 0).
            if (!TextUtils.isEmpty(responseBody)) {

                if (listener != null) {
                    listener.onResponse(responseBody, code);
                }
                setIdle();
                return;
            } else if (code == HttpURLConnection.HTTP_OK && acceptEmptyBody()) {
                if (listener != null) {
                    listener.onResponse(responseBody, code);
                }
                setIdle();
                return;
            } else {
                if (shouldRetry()) {
                    incrementFailCount();
                    // Clearing running first is required, since start returns at once while
                    // running is true.
                    setIdle();
                    start();
                } else {
                    setIdle();
                    if (listener != null) {
                        listener.onError("", code);
                    }
                }
            }
        }
    }
}
