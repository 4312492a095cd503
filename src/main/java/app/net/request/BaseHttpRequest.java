/*
 * Runs one HTTP request per instance on a shared background thread pool and reports the outcome to
 * a ResponseListener. Subclasses supply the URL, header value, parameter map and retry policy. The
 * task asks for these and adds device info. It then encodes the map into the query string for GET
 * or into a form body for POST, and reads the body only on a 200. A non-empty body, or an empty
 * 200 the subclass accepts, goes to onResponse. Otherwise shouldRetry chooses between queuing the
 * same instance again and calling onError, with params and the retry count kept across attempts.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseHttpRequest {
    /**
     * Set by startRequest and cleared by the task when it finishes, retries or gives up. While it
     * is true, startRequest does nothing.
     */
    private boolean running;
    private ResponseListener listener;
    /**
     * Filled by putParam and addAbParam and kept across retries. Its iteration order, not
     * insertion order, sets the order of the encoded pairs.
     */
    protected Map<String, String> params = new ConcurrentHashMap<>();
    /**
     * Only incrementRetry changes it, so the count grows over every retry this instance makes.
     */
    private int retryCount;
    /**
     * Created once on first use and shared by every instance of this class. Each attempt, retries
     * included, runs as a separate task on it.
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

    /**
     * Empty keys and null values are skipped, leaving any earlier value under that key in place.
     */
    public void putParam(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) { return; }
        params.put(key, value);
    }

    public void startRequest() {
        if (isRunning()) { return; }
        running = true;
        // The second null check runs under the class lock, so concurrent first calls create at
        // most one pool.
        if (executor == null) {
            synchronized (BaseHttpRequest.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new BaseHttpRequestTask());
        if (ALYSDKConstant.sDebugLog){
            SdkLogger.debug("startRequest...");
        }
    }

    public void addAbParam () {
        params.put("ab", AbConfig.abGroup);
    }

    private class BaseHttpRequestTask implements Runnable {

        @Override
        public void run() {
            final String url = getUrl();
            // Fails at once with code -400, without opening a connection or retrying.
            if (TextUtils.isEmpty(url)) {
                clearRunning();
                if (listener != null) { listener.onError("url is null", -400); }
                return;
            }
            Map reqParams = null;
            try {
                // A throwable here is printed and swallowed. If getRequestParams threw, reqParams
                // stays null and the check below decides what happens.
                reqParams = getRequestParams();
                if (reqParams != null && reqParams.size() > 0){
                    // Device info is added only to a non-empty map and goes into params, so it
                    // reaches the request only when getRequestParams returned that same map.
                    if(!reqParams.containsKey(ConfigKeys.deviceInfoParamKey)){
                        putParam(ConfigKeys.deviceInfoParamKey, DeviceInfoUtil.getDeviceInfo(AnalyticsController.getInstance().getContext()));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Gives up without calling the listener or retrying.
            if (reqParams == null && !allowsNullParams()) {
                clearRunning();
                if (ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("GetterTask fail: map is null");
                }
                return;
            }

            String urlStr = url;
            // For GET the pairs go on the URL. For POST the URL stays bare and the same encoding
            // becomes the body below.
            if (!isPostRequest()) {
                urlStr = buildUrl(reqParams, urlStr);
            }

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

                // Redirects are not followed, so a 3xx code skips the body read and goes to the
                // retry or error path.
                con.setInstanceFollowRedirects(false);

                if (isPostRequest()) {
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.postContentType);
                } else {
                    con.setDoOutput(false);
                    if (usesJsonContentType()) {
                        con.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.jsonContentType);
                    } else {
                        con.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.defaultContentType);
                    }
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

                if (isPostRequest()) {
                    OutputStream stm = con.getOutputStream();
                    // An empty base makes buildUrl return only the pairs, such as a=1&b=2, sent as
                    // UTF-8 bytes. A null reqParams gives an empty body.
                    stm.write(buildUrl(reqParams, "").getBytes("UTF-8"));
                    stm.close();
                }

                // Stays 0 when an exception is thrown before the server answers, and onError then
                // receives that 0.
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
                    // Decodes with the platform default charset.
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

            if (!TextUtils.isEmpty(responseStr)) {
                if (listener != null) { listener.onResponse(responseStr, code); }
                clearRunning();
                return;
            }

            // An empty 200 counts as success only where the subclass opts in. Otherwise it is
            // handled like a failure.
            if (code == HttpURLConnection.HTTP_OK && acceptsEmptyResponse()) {
                if (listener != null) { listener.onResponse(responseStr, code); }
                clearRunning();
                return;
            }

            if (shouldRetry()) {
                incrementRetry();
                // The flag must be cleared first or startRequest would ignore the call. The new
                // task reuses params and asks the subclass for its map again.
                clearRunning();
                startRequest();
                return;
            }

            clearRunning();
            // The message is empty and the code is the HTTP status, or 0 when no response arrived.
            if (listener != null) { listener.onError("", code); }
        }
    }

    /**
     * Encodes each key and value with URLEncoder in UTF-8, where a space becomes +, maps null
     * values to empty strings and joins the pairs with &. With {q: "a b"}, base /p gives /p?q=a+b,
     * base /p?v=1 gives /p?v=1&q=a+b and an empty base gives q=a+b. A null map returns the base
     * unchanged, and an empty map leaves a non-empty base with a trailing ? or &.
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
