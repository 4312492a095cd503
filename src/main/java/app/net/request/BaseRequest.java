/*
 * Runs one HTTP request per instance on a shared background thread pool, but sends it only after
 * the analytics controller supplies a user id, which travels as the token param. The task asks the
 * subclass for the URL and params and adds device info, then requests the user id. The callback
 * fills in the token and calls sendRequest, which puts every param in the query string, sends the
 * request and reads the body on a 200. Success, retry and error follow the rules of
 * BaseHttpRequest. Here, though, each retry repeats the user id lookup, and no body is written
 * even when isPostRequest is true.
 */
package app.net.request;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.MapFormatter;
import com.zaltavik.analysis.utils.SdkLogger;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseRequest {
    /**
     * Cleared on each way the task ends that is handled here, including user id failures, so the
     * instance can be started again.
     */
    private boolean running;
    private ResponseListener listener;
    protected Map<String, String> params = new ConcurrentHashMap<>();
    /**
     * Only incrementRetry changes it, so a subclass's shouldRetry sees the total number of retries
     * this instance has made.
     */
    private int retryCount;
    /**
     * Created once on first use and shared by every BaseRequest instance. It is a separate pool
     * from the one in BaseHttpRequest.
     */
    private static ExecutorService executor;

    public abstract String getUrl();
    public abstract String getHeaderValue();
    public abstract boolean shouldRetry();
    public abstract boolean allowsNullParams();
    public abstract Map getRequestParams();

    public boolean isPostRequest() { return false; }
    public boolean acceptsEmptyResponse() { return false; }
    public boolean usesJsonContentType() { return false; }

    public void setListener(ResponseListener listener) { this.listener = listener; }

    public void putParam(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) { return; }
        params.put(key, value);
    }

    public void startRequest() {
        // A call made while an attempt is queued, waiting for a user id or in flight does nothing.
        if (isRunning()) { return; }
        running = true;
        if (executor == null) {
            // The second null check runs under the class lock, so concurrent first calls create
            // only one pool.
            synchronized (BaseRequest.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new BaseRequestTask());
        if (ALYSDKConstant.sDebugLog){
            SdkLogger.debug("startRequest...");
        }
    }

    public void addAbParam () {
        params.put("ab", AbConfig.abGroup);
    }

    private class BaseRequestTask implements Runnable {

        /**
         * Called from the user id callback, so it runs on whichever thread delivers that callback.
         */
        private void sendRequest(Map reqParams, String baseUrl) {
            if (reqParams == null && !allowsNullParams()) {
                clearRunning();
                if (ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("GetterTask fail: map is null");
                }
                return;
            }
            // Params always go in the query string here. The method may still be POST, but no body
            // is written.
            String urlStr = buildUrl(reqParams, baseUrl);
            if (ALYSDKConstant.debugEnabled) {
                SdkLogger.debug("GetterTask urlStr: " + urlStr);
                SdkLogger.debug("GetterTask param: " + MapFormatter.format(reqParams));
            }

            URL urlObj = null;
            try {
                urlObj = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (urlObj == null) {
                clearRunning();
                if (ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("GetterTask fail: url is null");
                }
                return;
            }

            String responseStr = "";
            int code = 0;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) urlObj.openConnection();
                con.setConnectTimeout(25000);
                con.setReadTimeout(15000);
                con.setUseCaches(false);
                con.setRequestMethod(isPostRequest() ? "POST" : "GET");
                // A 3xx code is not followed and leads to the retry or error path.
                con.setInstanceFollowRedirects(false);
                con.setDoOutput(false);
                if (usesJsonContentType()) {
                    con.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.jsonContentType);
                } else {
                    con.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.defaultContentType);
                }
                con.setRequestProperty(ConfigKeys.acceptHeader, ConfigKeys.acceptHeaderValue);
                con.setRequestProperty(ConfigKeys.connectionHeader, ConfigKeys.connectionHeaderValue);
                String headerValue = getHeaderValue();
                if (ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug(ConfigKeys.customHeader + ": " + headerValue);
                }
                if (!TextUtils.isEmpty(headerValue)) {
                    con.setRequestProperty(ConfigKeys.customHeader, headerValue);
                }
                // Stays 0 if an exception is thrown before a status arrives, and onError then
                // reports that 0.
                code = con.getResponseCode();
                if (ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("GetterTask http code: " + code);
                }
                // Only a 200 response has a body to read; other codes fall through to retry/error handling
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    int read;
                    byte[] bufferBytes = new byte[0x1000];
                    while ((read = in.read(bufferBytes)) != -1) {
                        buf.write(bufferBytes, 0, read);
                    }
                    responseStr = buf.toString();
                    in.close();
                    buf.close();
                }
            } catch (Exception e) {
                SdkLogger.debug("GetterTask exception: " + e);
                e.printStackTrace();
            } finally {
                try {
                    con.disconnect();
                }catch (Throwable t){
                    t.printStackTrace();
                }
            }

            // A body is read only on a 200, so any non-empty body means success.
            if (!TextUtils.isEmpty(responseStr)) {
                if (listener != null) { listener.onResponse(responseStr, code); }
                clearRunning();
                return;
            }

            // An empty 200 is success only for subclasses that opt in. Otherwise it falls through
            // to a retry.
            if (code == HttpURLConnection.HTTP_OK && acceptsEmptyResponse()) {
                if (listener != null) { listener.onResponse(responseStr, code); }
                clearRunning();
                return;
            }

            if (shouldRetry()) {
                incrementRetry();
                // The flag is cleared so startRequest accepts the call. The new task fetches
                // params and the user id again, and the token param is overwritten with the newest
                // id.
                clearRunning();
                startRequest();
                return;
            }

            clearRunning();
            // Sends an empty message with the HTTP status, or 0 when no response was received.
            if (listener != null) { listener.onError("", code); }
        }

        @Override
        public void run() {
            final String url = getUrl();
            // An empty URL fails with code -400 before any user id is requested, and is not
            // retried.
            if (TextUtils.isEmpty(url)) {
                clearRunning();
                if (listener != null) { listener.onError("url is null", -400); }
                return;
            }
            try {
                final Map reqParams = getRequestParams();
                // A null map ends the attempt silently, with no listener call and no retry.
                if (reqParams == null) {
                    clearRunning();
                    return;
                }
                // Device info and the token both go into params, so they reach the URL only when
                // getRequestParams returned that same map.
                if(!reqParams.containsKey(ConfigKeys.deviceInfoParamKey)){
                    putParam(ConfigKeys.deviceInfoParamKey, DeviceInfoUtil.getDeviceInfo(AnalyticsController.getInstance().getContext()));
                }

                // The request is only sent once a user id is available; it is added as the token param
                AnalyticsController.getInstance().requestUserId(new GetUerIdListener() {
                    @Override
                    public void onSuccess(String userId) {
                        // An empty user id fails like a failed lookup. Either callback unregisters
                        // this listener, so it acts only once.
                        if (!TextUtils.isEmpty(userId)) {
                            putParam("token", userId);
                            sendRequest(reqParams, url);
                        } else {
                            onFail("empty id");
                        }
                        AnalyticsController.getInstance().removeUserIdListener(this);
                    }

                    @Override
                    public void onFail(String error) {
                        // A failed user id lookup ends the request with code 99999 and is never
                        // retried.
                        clearRunning();
                        if (listener != null) {
                            listener.onError("get userid has error " + error, 99999);
                        }
                        AnalyticsController.getInstance().removeUserIdListener(this);
                    }
                });
            } catch (Throwable e) {
                // Throwables from getRequestParams, device info or the user id request only clear
                // the flag, with no listener call.
                e.printStackTrace();
                clearRunning();
            }
        }
    }

    /**
     * Builds key=value pairs with UTF-8 URLEncoder, joined by &, where a space becomes + and a
     * null value becomes an empty string. With {id: "x y"}, base /r gives /r?id=x+y, base /r?k=2
     * gives /r?k=2&id=x+y and an empty base returns only id=x+y. A null map returns the base
     * unchanged.
     */
    private String buildUrl(Map params, String baseUrl){
        if(params == null) { return baseUrl; }
        StringBuilder postData = new StringBuilder();
        Iterator iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = (String) params.get(key);
            if (postData.length() > 0) {
                postData.append('&');
            }
            if (value == null) {
                value = "";
            }
            try{
                postData.append(URLEncoder.encode(key, "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(value, "UTF-8"));
            }catch (UnsupportedEncodingException e) {}
        }
        String postParams = postData.toString();
        if (baseUrl.isEmpty()) {
            return postParams;
        } else if (baseUrl.contains("?")) {
            return baseUrl + "&" + postParams;
        } else {
            return baseUrl + "?" + postParams;
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void clearRunning() {
        running = false;
    }

    public void incrementRetry () {
        retryCount += 1;
    }

    public int getRetryCount () {
        return retryCount;
    }
}
