/*
 * Runs one HTTP request at a time per instance on a cached thread pool shared by all BaseGetter
 * subclasses, with each subclass supplying the URL, parameters, extra header and retry rule. start
 * sets the running flag and queues a GetterTask. The task takes the subclass parameters and adds a
 * device-info entry, then waits for a user id from AnalyticsController and adds it as the token
 * before sending. All parameters travel URL-encoded in the query string, and no request body is
 * written. A non-empty body, or an empty 200 when acceptEmptyBody allows it, goes to the
 * listener's onResponse; otherwise shouldRetry picks between another start and onError.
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

public abstract class BaseGetter {

    private boolean running;  // 当前请求器空闲状态
    private int failCount;  // 当前已失败的次数
    // 消息更新回调
    private ResponseListener listener;
    /**
     * Created once, on the first start, by double-checked locking and shared by every BaseGetter
     * instance; BasePoster keeps its own pool.
     */
    private static ExecutorService executor;
    /**
     * Filled through addParam and addAbParam and never cleared here, so entries such as token and
     * device info stay in place for later starts of the same instance.
     */
    protected Map<String, String> params = new ConcurrentHashMap<>();

    private String buildUrl(Map map, String urlStr) {
        String url = urlStr;
        if (map == null) {
            return url;
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            // The casts require String keys and values; any other type throws ClassCastException.
            String name = (String) iterator.next();
            String value = (String) map.get(name);
            if (bodyBuilder.length() > 0) {
                bodyBuilder.append('&');
            }
            // A null value is sent as an empty one, giving "name=".
            if (value == null) {
                value = "";
            }
            // UTF-8 is a charset every Java platform must support, so this catch is not reached.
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

    /**
     * Must run on every exit of the task, since start ignores calls while running is true.
     */
    private void setIdle() {
        running = false;
    }

    public void setListener(ResponseListener responseListener) {
        this.listener = responseListener;
    }

    /**
     * Skips null or empty keys and null values, which the concurrent map would reject; an empty
     * value is kept, and a repeated key overwrites the earlier entry.
     */
    public void addParam(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        params.put(key, value);
    }

    /**
     * Returning null ends the task quietly: running is cleared and the listener is not called.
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
     * A second start is ignored until the queued task clears the flag.
     */
    public void start() {
        if (isRunning()) {
            return;
        }
        running = true;
        if (executor == null) {
            synchronized (BaseGetter.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new GetterTask());
        if (ALYSDKConstant.sDebugLog) {
            SdkLogger.debug("startRequest...");
        }
    }

    /**
     * A null or empty value leaves the custom header off the request.
     */
    public abstract String getExtraHeader();

    /**
     * Overwrites any earlier ab entry with the current AbConfig.abGroup.
     */
    public void addAbParam() {
        params.put("ab", AbConfig.abGroup);
    }

    /**
     * Picks the JSON content type instead of the default one; only the header changes.
     */
    public boolean isJsonContent() {
        return false;
    }

    public boolean isRunning() {
        return running;
    }


    public abstract String getUrl();


    /**
     * Only changes the method name; parameters still go in the query and no body is written.
     */
    public boolean isPost() {
        return false;
    }


    /**
     * Consulted only after a failed fetch. A true result increments the fail count and restarts,
     * so this rule alone bounds the retries, for example through getFailCount.
     */
    public abstract boolean shouldRetry();

    /**
     * Never reset here, so the count grows across every retry and later start of the same
     * instance.
     */
    public void incrementFailCount() {
        failCount++;
    }

    public int getFailCount() {
        return failCount;
    }

    private class GetterTask implements Runnable {

        @Override
        public void run() {
            // An empty URL is reported as onError("url is null", -400).
            final String urlStr = getUrl();
            if (TextUtils.isEmpty(urlStr)) {
                setIdle();
                if (listener != null) {
                    listener.onError("url is null", -400);
                }
                return;
            }
            try {
                // This local shadows the field, while addParam below writes to the field. Device
                // info and token therefore reach the request only when buildParams returns the
                // field itself, as FirebaseGetter does.
                final Map params = buildParams();
                if (params == null) {
                    setIdle();
                    return;
                }
                if (!params.containsKey(ConfigKeys.deviceInfoParamKey)) {
                    addParam(ConfigKeys.deviceInfoParamKey, DeviceInfoUtil.getDeviceInfo(AnalyticsController.getInstance().getContext()));
                }

                // Sending waits for the user id; fetch runs inside onSuccess, on whichever thread
                // delivers it.
                AnalyticsController.getInstance().requestUserId(new GetUerIdListener() {
                    @Override
                    public void onFail(String msg) {
                        // Reports code 99999 and unregisters this listener from the controller.
                        setIdle();
                        if (listener != null) {
                            listener.onError("get userid has error " + msg, 99999);
                        }
                        AnalyticsController.getInstance().removeUserIdListener(this);
                    }

                    @Override
                    public void onSuccess(final String id) {
                        // An empty id fails like a failed lookup.
                        if (!TextUtils.isEmpty(id)) {

                            // The token goes into the field map through addParam.
                            addParam("token", id);
                            fetch(params, urlStr);
                        } else {
                            onFail("empty id");
                        }
                        AnalyticsController.getInstance().removeUserIdListener(this);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
                setIdle();
            }
        }

        private void fetch(Map params, String urlStr) {
            if (params == null && !allowNullParams()) {
                setIdle();
                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("GetterTask fail: map is null");
                }
                return;
            }
            String urlWithParam = buildUrl(params, urlStr);
            if(ALYSDKConstant.debugEnabled){
                SdkLogger.debug("GetterTask urlStr: " + urlWithParam);
                SdkLogger.debug("GetterTask param: " + MapFormatter.format(params));
            }
            // A MalformedURLException leaves url null, which ends the task quietly below.
            URL url = null;
            try {
                url = new URL(urlWithParam);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (url == null) {
                setIdle();
                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("GetterTask fail: url is null");
                }
                return;
            }
            HttpURLConnection connection = null;
            // These defaults remain when the connection throws, so the outcome checks then see
            // code 0 and an empty body.
            int code = 0;
            String responseBody = "";
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Connect timeout 25 s and read timeout 15 s, both given in milliseconds.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setRequestMethod(isPost() ? "POST" : "GET");
                // Redirects are not followed, so a 3xx reply counts as a failure below.
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(false);
                if (isJsonContent()) {
                    connection.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.jsonContentType);
                } else {
                    connection.setRequestProperty(ConfigKeys.contentTypeHeader, ConfigKeys.defaultContentType);
                }
                connection.setRequestProperty(ConfigKeys.acceptHeader, ConfigKeys.acceptHeaderValue);
                connection.setRequestProperty(ConfigKeys.connectionHeader, ConfigKeys.connectionHeaderValue);
                final String extraHeader = getExtraHeader();
                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug(ConfigKeys.customHeader + ": " + extraHeader);
                }
                if (!TextUtils.isEmpty(extraHeader)) {
                    connection.setRequestProperty(ConfigKeys.customHeader, extraHeader);
                }
                // getResponseCode sends the request and waits for the status line.
                code = connection.getResponseCode();

                if(ALYSDKConstant.debugEnabled) {
                    SdkLogger.debug("GetterTask http code: " + code);
                }
                // Only a 200 body is read; any other status, including other 2xx codes, leaves the
                // body empty.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096]; // 可以根据需要调整缓冲区大小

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
                SdkLogger.debug("GetterTask exception: " + e);
                e.printStackTrace();
            }finally {
                // Wrapped so that nothing from disconnect, including a null connection after
                // openConnection threw, escapes the task.
                try {
                    connection.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Example: a 500 leaves the body empty, so for a FirebaseGetter with no failures yet
            // and the network up, shouldRetry is true, the count becomes 1 and the request starts
            // again.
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
                        // The message is empty; code is the last HTTP status, or 0 when no
                        // response arrived.
                        listener.onError("", code);
                    }
                }
            }
        }
    }
}
