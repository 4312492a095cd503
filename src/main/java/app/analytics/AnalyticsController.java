/*
 * Runs analytics collection as a singleton that keeps its settings in one AnalyticsConfig. start()
 * opens a per-process event store, subscribes to its events table and posts runInit to a private
 * background thread. runInit loads the stored identifiers, privacy and customer-id settings and
 * the cached remote config, then replays events queued before start. The cached remote config lets
 * isTrackingAllowed filter events by name. User-id requests are answered at once when an id is
 * known; otherwise the listeners wait until setUserId or a failure notifies and clears them.
 * Several entry points create the data manager lazily, so they work before initialization.
 */
package app.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.sdk.api.ALYSDKApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitCallback;
import com.zaltavik.analysis.utils.ALYSDCardUtil;
import com.zaltavik.analysis.utils.DeviceInfoUtil;
import com.zaltavik.analysis.utils.SdkLifecycleUtil;
import com.zaltavik.analysis.utils.SdkLogger;
import com.zaltavik.analysis.utils.JsonUtil;

import app.config.ConfigKeys;
import app.database.init.DbInitializer;
import app.dispatch.Dispatcher;
import app.dispatch.SdkCallback;
import app.dispatch.core.impl.DispatcherImpl;
import app.net.request.AnalyticsDataManager;
import app.net.request.callback.PayloadEvent;
import app.storage.callback.EventSink;
import app.storage.db.SqlStorage;
import app.storage.db.Storage;
import app.storage.event.DbOrderType;
import app.storage.event.Event;
import app.storage.event.EventBuilder;
import app.storage.event.EventName;
import app.tracking.EventConverter;
import app.tracking.PendingEvent;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsController implements SdkCallback, EventSink {

    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile AnalyticsController instance;

    /**
     * Created eagerly and never reassigned in this class, so the config null checks below pass.
     */
    private AnalyticsConfig config = new AnalyticsConfig();

    private Context context;
    /**
     * Becomes true only after start finishes setup without throwing. It gates direct saves in
     * queuePendingEvent and the checks in shouldRefresh.
     */
    private boolean started;

    private Storage storage = new SqlStorage();
    private Dispatcher dispatcher = new DispatcherImpl();

    /**
     * Bound to the "analysis_controller" HandlerThread that initContext creates; it stays null
     * until start has run.
     */
    private Handler handler;

    /**
     * The callback passed to start; runInit and setUserId call back into it.
     */
    private InitCallback initCallback;

    private AFConversionDataResultListener conversionResultListener;

    /**
     * Listeners still waiting for a user id. The copy-on-write list lets notifyUserIdResult
     * iterate while other threads add or remove entries.
     */
    private List<GetUerIdListener> userIdListeners = new CopyOnWriteArrayList<>();

    /**
     * May be set by disablePrivacyAccess before start. If it is, runInit persists it; if not,
     * runInit loads the persisted flag.
     */
    private boolean privacyDisabled;

    /**
     * Customer id from setCustomerId, possibly set before init. runInit reconciles it with the
     * stored id.
     */
    private String pendingCustomerId;

    /**
     * Events given to queuePendingEvent before start; runInit replays them at its end.
     */
    private Vector<PendingEvent> pendingEvents = new Vector<>(10);

    /**
     * Once the buffer holds more than this many events, queuePendingEvent drops the oldest seven
     * before adding the new one.
     */
    private static final int maxPendingEvents = 512;

    /**
     * Wall-clock millis of the last flush that passed the throttle; 0 means no flush yet.
     */
    private long lastFlushTime;

    private AnalyticsDataManager dataManager;

    /**
     * Accepts a non-empty key of at most 128 chars, all printable ASCII from 0x20 to 0x7e. For
     * example, "level_up" passes, while a key with a tab (0x09) or an accented letter, or one of
     * 129 chars, fails.
     */
    private boolean isValidKey(String key) {
        if (TextUtils.isEmpty(key))
            return false;

        int keyLen = key.length();
        if (keyLen > 128) {
            if (ALYSDKConstant.debugEnabled)
                SdkLogger.log("the key's length: " + keyLen);
            return false;
        }

        for (char c : key.toCharArray()) {
            boolean validKeyChar = c >= 0x20 && c < 0x7f;
            if (!validKeyChar) {
                if (ALYSDKConstant.debugEnabled)
                    SdkLogger.log("the key invalid char: " + c);
                return false;
            }
        }

        return true;
    }

    /**
     * Double-checked locking: the unsynchronized first test keeps the common path lock-free, and
     * the second test inside the lock stops two threads from both creating an instance.
     */
    public static AnalyticsController getInstance() {
        if (instance == null) {
            synchronized(AnalyticsController.class) {
                if (instance == null) {
                    instance = new AnalyticsController();
                }
            }
        }
        return instance;
    }

    /**
     * Sets sendState '1' and failtime 0 on every events row that differs from that pair. The SQL
     * is wrapped as an Event with the reset-send-state order type, so it goes through the same
     * storage queue as ordinary events.
     */
    private void resetSendState() {
        String sql = "UPDATE " + ConfigKeys.TABLE_EVENTS + " set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
        Event resetEvent = EventBuilder.buildSql(sql, DbOrderType.ALYDBOrderTypeResetSendState);
        enqueueEvent(resetEvent);
    }

    /**
     * Runs only while debug is off. Debug is switched on when a debug flag file exists in the
     * external data directory, and any error is swallowed so initialization continues.
     */
    private void checkExternalDataDir() {
        if (!ALYSDKConstant.debugEnabled) {
            try {
                String dataDirPath = ALYSDCardUtil.getExternalSDPath(context);

                SdkLogger.log("xxx ==> dataDir: " + dataDirPath);

                if (!TextUtils.isEmpty(dataDirPath)) {
                    File dataDir = new File(dataDirPath);
                    if (dataDir.exists()) {
                        File debugFile = new File(dataDir, ConfigKeys.DEBUG_FLAG_FILE);
                        // The enclosing check means debugEnabled is false here, so this assignment
                        // can only turn debug on.
                        ALYSDKConstant.debugEnabled = debugFile.exists();

                        SdkLogger.log("xxx ==> dataDir exist: " + ALYSDKConstant.debugEnabled);
                    } else {
                        SdkLogger.log("xxx ==> dataDir path not exist ");
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the application context rather than the caller's, starts the background handler
     * thread, registers this as the dispatcher's callback and initializes the lifecycle store
     * once. Any Throwable is swallowed, and start then carries on with whatever fields were set.
     */
    private void initContext(Context context) {
        try {
            this.context = context.getApplicationContext();

            HandlerThread handlerThread = new HandlerThread("analysis_controller");
            handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());

            dispatcher.register(this);

            if (!SdkLifecycleUtil.isInitialized()) {
                SdkLifecycleUtil.init(this.context);
            }

        } catch (Throwable ignored) {

        }
    }

    /**
     * Runs on the handler thread after start posts it. It loads persisted state into config,
     * flushes the dispatcher, prepares the data manager and finally replays buffered events.
     */
    private void runInit(InitCallback callback) {
        if (!ConfigKeys.reloadAndVerify()) {
            SdkLogger.log("freshValues failed, exist empty values.");
        }

        checkExternalDataDir();

        this.resetSendState();

        if (!DbInitializer.getInstance().isInitialized()) {
            DbInitializer.getInstance().init(context);
        }

        // A disable requested before start is persisted; otherwise the persisted value is loaded,
        // with 1 meaning disabled.
        if (!privacyDisabled) {
            int disable = SdkLifecycleUtil.getInt(ConfigKeys.KEY_DISABLE_PRIVACY);
            privacyDisabled = disable == 1;
        } else {
            SdkLifecycleUtil.putInt(ConfigKeys.KEY_DISABLE_PRIVACY, 1);
        }
        config.privacyDisabled = privacyDisabled;
        // The pending id wins when both ids exist and differ. For example, stored "A" and pending
        // "B" writes and uses "B"; stored "A" with no pending id makes "A" the pending id; no
        // stored id with pending "B" stores "B".
        String customerId = SdkLifecycleUtil.getString(ConfigKeys.KEY_CUSTOMER_ID);
        if (!TextUtils.isEmpty(customerId)) {
            if (!TextUtils.isEmpty(pendingCustomerId) && !customerId.equals(pendingCustomerId)) {
                customerId = pendingCustomerId;
                SdkLifecycleUtil.putString(ConfigKeys.KEY_CUSTOMER_ID, customerId);
            } else {
                pendingCustomerId = customerId;
            }
        } else if (!TextUtils.isEmpty(pendingCustomerId)) {
            customerId = pendingCustomerId;
            SdkLifecycleUtil.putString(ConfigKeys.KEY_CUSTOMER_ID, customerId);
        }

        config.customerId = customerId;

        if (ALYSDKConstant.debugEnabled) {
            SdkLogger.log("===> xxx customerid: " + customerId);
            SdkLogger.log("===> xxx customerid: " + customerId);
            SdkLogger.log("===> xxx disableAccessPrivacyInfo: " + privacyDisabled);
            SdkLogger.log("===> xxx disableAccessPrivacyInfo: " + privacyDisabled);
        }

        config.userId = SdkLifecycleUtil.getString(ConfigKeys.KEY_USER_ID);
        config.type = DeviceInfoUtil.getType(context);
        config.lastActiveTime = SdkLifecycleUtil.getLong(ConfigKeys.KEY_LAST_ACTIVE_TIME);
        // Writes "_CI" under the CI flag key when the key already holds a non-empty value.
        if (!TextUtils.isEmpty(SdkLifecycleUtil.getString(ConfigKeys.KEY_CI_FLAG))) {
            SdkLifecycleUtil.putString(ConfigKeys.KEY_CI_FLAG, "_CI");
        }

        dispatcher.flush();

        if (dataManager == null) {
            dataManager = new AnalyticsDataManager();
        }

        // Asks the data manager to refresh when no user id is stored.
        if (TextUtils.isEmpty(config.userId) ) {
            dataManager.refresh();
        }

        // Reads the remote config cached by an earlier run from "<prefix>_<processName>.txt".
        // loadSavedConfig re-parses the text and writes it back.
        File filesDir = context.getFilesDir();
        if (filesDir.exists()) {
            File configFile = new File(filesDir, ConfigKeys.CONFIG_FILE_PREFIX + "_" + DeviceInfoUtil.getProcessName(context) + ".txt");
            String content = DeviceInfoUtil.readFile(configFile);
            if (!TextUtils.isEmpty(content)) {
                loadSavedConfig(content);
            }
        }

        dataManager.load();

        // Only in the foreground does runInit hand the stored group id and user id to the callback
        // and report a launch event when shouldRefresh allows it.
        if (DeviceInfoUtil.isAppForeground(context)) {
            if (callback != null) {
                String groupId = SdkLifecycleUtil.getString(ConfigKeys.KEY_GROUP_ID);
                callback.doBackgroundOnInting(groupId, config.userId);
            }

            if (shouldRefresh()) {
                ALYSDKApi.reportLaunchEvent();
            }
        }

        // The buffer is copied and cleared before replay. queuePendingEvent then saves each event
        // if started is true, or puts it back in the buffer if not. Exceptions during replay are
        // ignored.
        if (pendingEvents.size() > 0) {
            try {
                Vector<PendingEvent> replay = new Vector<>(pendingEvents);

                pendingEvents.clear();

                for (PendingEvent e : replay) {
                    queuePendingEvent(e);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Parses each top-level value as its own JSONObject. A value that is not an object is skipped
     * alone, so {"login":{"e":"1"},"x":5} yields only "login". Empty text gives an empty map, and
     * text that fails to parse gives an empty or partial map.
     */
    private Map<String, JSONObject> parseJsonMap(String content) {
        Map<String, JSONObject> map = new ConcurrentHashMap<>();

        if (TextUtils.isEmpty(content)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(content);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    JSONObject obj = new JSONObject(json.get(key).toString());
                    map.put(key, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * A non-empty error fails and clears every waiting listener. Otherwise, if a user id is known,
     * all listeners get it and the list is cleared; with neither, they keep waiting.
     */
    private void notifyUserIdResult(String error) {
        if (userIdListeners.size() <= 0)
            return;

        if (!TextUtils.isEmpty(error)) {
            for (GetUerIdListener l : userIdListeners) {
                l.onFail(error);
            }
            userIdListeners.clear();
            return;
        }

        if (!TextUtils.isEmpty(config.userId)) {
            for (GetUerIdListener l : userIdListeners) {
                l.onSuccess(config.userId);
            }
            userIdListeners.clear();
        }
    }

    /**
     * An invalid name is refused. A name with a JSONObject entry in the remote event filter is
     * allowed only when its enabled field equals "1". optString gives "" for a missing field, so
     * such an entry blocks the event. Any other name is allowed, for example when no config has
     * been loaded.
     */
    public boolean isTrackingAllowed(String logName) {
        if (!isValidKey(logName))
            return false;

        if (this.config != null && this.config.remoteConfig != null) {
            Object eventFilter = this.config.remoteConfig.get(ConfigKeys.KEY_EVENT_FILTER);
            if (eventFilter instanceof Map) {
                Map<String, Object> eventFilterMap = (Map) eventFilter;
                if (eventFilterMap.containsKey(logName)) {
                    Object subInfo = eventFilterMap.get(logName);
                    if (subInfo instanceof JSONObject) {
                        JSONObject subInfoMap = (JSONObject) subInfo;
                        String enabled = subInfoMap.optString(ConfigKeys.FIELD_EVENT_ENABLED);
                        if (enabled != null) {
                            return enabled.equals("1");
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Persists the current time and caches it in config, which shouldRefresh compares against.
     */
    public void updateLastActiveTime() {
        if (config != null) {
            SdkLifecycleUtil.putLong(ConfigKeys.KEY_LAST_ACTIVE_TIME, System.currentTimeMillis());
            config.lastActiveTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns false before start. On the first run (lastActiveTime 0) it records the current time
     * and returns true. After that it returns true once 21,595,000 ms have passed, so an activity
     * at 00:00:00 makes it true from 05:59:55 on.
     */
    public boolean shouldRefresh() {
        if (config != null && this.started) {
            if (config.lastActiveTime == 0) {
                updateLastActiveTime();
                return true;
            }

            long currentTime = System.currentTimeMillis();
            // just under six hours since the last recorded activity
            boolean needRefresh = currentTime - config.lastActiveTime > 21595000L;
            // This branch leaves the stored time as it is, so the method keeps returning true
            // until updateLastActiveTime runs.
            if (needRefresh)
                return true;
        }
        return false;
    }

    public boolean isStarted() {
        return this.started;
    }

    public AnalyticsConfig getConfig() {
        return config;
    }

    /**
     * A null payload is ignored. The manager is created on demand, so payloads can be added before
     * start.
     */
    public void addAdPayload(PayloadEvent payloadEvent) {
        if (payloadEvent == null)
            return;

        if (dataManager == null)
            dataManager = new AnalyticsDataManager();
        dataManager.addPayload(payloadEvent);
    }

    /**
     * A null listener is ignored, and the manager is created on demand.
     */
    public void setPayUserListener(PayUserLayerDataListener listener) {
        if (listener == null)
            return;

        if (dataManager == null)
            dataManager = new AnalyticsDataManager();
        dataManager.setPayUserListener(listener);
    }

    /**
     * A null listener is ignored, and the manager is created on demand.
     */
    public void setUserAdListener(UserAdLayerDataListener listener) {
        if (listener == null)
            return;

        if (dataManager == null)
            dataManager = new AnalyticsDataManager();
        dataManager.setUserAdListener(listener);
    }

    /**
     * Saves any Event to storage, including SQL commands such as the one built in resetSendState;
     * a null event is ignored.
     */
    public void enqueueEvent(Event event) {
        if (event != null && storage != null) {
            storage.save(event);
        }
    }

    /**
     * A null listener is ignored, and the manager is created on demand before the lookup is
     * forwarded.
     */
    public void getUserDlData(String data, UserDlLayerDataListener listener) {
        if (listener == null)
            return;

        if (dataManager == null)
            dataManager = new AnalyticsDataManager();
        dataManager.getUserDlData(data, listener);
    }

    /**
     * Only failures are forwarded; an empty error returns early, and waiting listeners stay
     * queued.
     */
    public void onUserIdResult(String error) {
        if (TextUtils.isEmpty(error))
            return;

        notifyUserIdResult(error);
    }

    /**
     * When the id is new or changed, it is persisted, the dispatcher resumes and waiting listeners
     * get the id. Either way, if the callback is a promotion or a group id is stored,
     * doSomethingAfterInit is posted to the handler thread 1000 ms later, once per call.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId))
            return;

        if (TextUtils.isEmpty(config.userId) || !config.userId.equals(userId)) {
            config.userId = userId;
            SdkLifecycleUtil.putString(ConfigKeys.KEY_USER_ID, userId);

            if (!TextUtils.isEmpty(userId)) {
                dispatcher.resume();

                notifyUserIdResult("");
            }
        }
        if (this.initCallback != null && (this.initCallback.isApkPromotion()
                || !TextUtils.isEmpty(SdkLifecycleUtil.getString(ConfigKeys.KEY_GROUP_ID)))) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (initCallback != null) {
                        initCallback.doSomethingAfterInit();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Reports the network as available until a context exists, i.e. before start.
     */
    @Override
    public boolean isNetworkAvailable() {
        if (context != null) {
            return DeviceInfoUtil.isNetworkConnected(context);
        }
        return true;
    }

    /**
     * Builds an Event from the name and data and saves it when storage exists.
     */
    @Override
    public void trackEvent(EventName eventName, Object data) {
        if (storage != null) {
            Event event = EventBuilder.buildEvent(eventName, data);
            storage.save(event);
        }
    }

    @Override
    public boolean hasUserId() {
        return !TextUtils.isEmpty(getConfig().userId);
    }

    /**
     * Skips the flush when the last one ran under 12 ms ago. For example, calls at t=1000 and
     * t=1005 flush once; a call at t=1012 flushes again.
     */
    @Override
    public void flushThrottled(String tag) {
        if (lastFlushTime > 0L && System.currentTimeMillis() - lastFlushTime < 12L)
            return;

        lastFlushTime = System.currentTimeMillis();

        if (dispatcher != null) {
            dispatcher.flush();
        }
    }

    /**
     * Does nothing once started. initContext must run first, because the storage name needs the
     * context and the delayed post needs the handler.
     */
    public void start(Context appContext, String key, String secret, boolean enableCollectDeviceInfo, InitCallback callback) {

        if (this.started)
            return;

        try {
            this.initContext(appContext);
            this.initCallback = callback;
            ALYSDKConstant.enableCollect = enableCollectDeviceInfo;

            config.appSecret = secret;
            config.appKey = key;

            // Each process opens its own database file, named prefix + processName + ".db".
            storage.open(context, ConfigKeys.DB_NAME_PREFIX + DeviceInfoUtil.getProcessName(context) + ".db", 4);

            // Registers this controller as the sink for the events table.
            storage.subscribe(ConfigKeys.TABLE_EVENTS, this);

            // Heavy initialization runs on the handler thread rather than the caller's, and any
            // Throwable from it is swallowed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runInit(initCallback);
                    } catch (Throwable e) {}
                }
            }, 0);

            // Reached only when setup did not throw; a failed start leaves started false, so start
            // can be called again.
            this.started = true;

        } catch (Throwable ignored) {

        }
    }

    /**
     * After start, each event is converted and saved at once. Before start it is buffered: a
     * buffer of 513 events loses its oldest seven, leaving 506, and then grows to 507.
     */
    public void queuePendingEvent(PendingEvent pending) {
        if (pending != null && storage != null && started) {
            storage.save(EventConverter.convert(pending));
        } else if (pending != null) {
            if (pendingEvents.size() > AnalyticsController.maxPendingEvents) {
                // drop the seven oldest entries
                for (int i = 0; i < 7; i++) {
                    pendingEvents.remove(0);
                }
            }
            pendingEvents.add(pending);
        }
    }

    /**
     * A null listener is ignored, and the manager is created on demand.
     */
    public void getConversionData(String data, AFConversionDataResultListener listener) {

        if (listener == null)
            return;

        if (dataManager == null)
            dataManager = new AnalyticsDataManager();
        dataManager.getConversionData(data, listener);
    }

    /**
     * Converts the map to JSON text and forwards it; a null or empty map only logs a warning.
     */
    public void getConversionDataFromMap(Map<String, Object> conversionData, AFConversionDataResultListener listener) {
        if (conversionData == null || conversionData.isEmpty()) {
            SdkLogger.warn("conversionData should not be null or empty");
            return;
        }

        getConversionData(JsonUtil.toJson(conversionData), listener);
    }

    public void getUserDlDataFromMap(Map<String, Object> conversionData, UserDlLayerDataListener listener) {
        if (conversionData == null || conversionData.isEmpty()) {
            SdkLogger.warn("conversionData should not be null or empty");
            return;
        }

        getUserDlData(JsonUtil.toJson(conversionData), listener);
    }

    /**
     * Saves the raw JSON to the per-process cache file before parsing it, so runInit can read it
     * back on a later start. The config-version field and the event-filter map parsed from the
     * content field replace the whole remote config. Empty text and the literal "null" are
     * ignored.
     */
    public void loadSavedConfig(String json) {
        if (TextUtils.isEmpty(json) || "null".equals(json))
            return;

        try {
            File filesDir = context.getFilesDir();
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            File saveTo = new File(filesDir, ConfigKeys.CONFIG_FILE_PREFIX + "_" + DeviceInfoUtil.getProcessName(context) + ".txt");
            DeviceInfoUtil.writeFile(json, saveTo);

            JSONObject jsonObject = new JSONObject(json);
            String configVersion = jsonObject.optString(ConfigKeys.FIELD_CONFIG_VERSION);
            String configContent = jsonObject.optString(ConfigKeys.FIELD_CONFIG_CONTENT);

            if (config.remoteConfig == null)
                config.remoteConfig = new ConcurrentHashMap<>();

            Map<String, JSONObject> subJson = parseJsonMap(configContent);
            // Clearing and both puts happen under the map's lock, so code that synchronizes on
            // this map sees either the old pair or the new one.
            synchronized (config.remoteConfig) {
                config.remoteConfig.clear();
                config.remoteConfig.put(ConfigKeys.KEY_CONFIG_VERSION, configVersion);
                config.remoteConfig.put(ConfigKeys.KEY_EVENT_FILTER, subJson);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The manager is created on demand before the id is forwarded.
     */
    public void setAfid(String afid) {
        if (dataManager == null) {
            dataManager = new AnalyticsDataManager();
        }

        dataManager.setAfid(afid);
    }

    /**
     * Sets the flag in memory and persists it. A call before start also makes runInit persist it.
     */
    public void disablePrivacyAccess() {
        privacyDisabled = true;

        if (config != null) {
            SdkLifecycleUtil.putInt(ConfigKeys.KEY_DISABLE_PRIVACY, 1);
            config.privacyDisabled = true;
        }
    }

    /**
     * True if either the in-memory flag or the persisted flag says disabled.
     */
    public boolean isPrivacyDisabled() {
        return privacyDisabled || SdkLifecycleUtil.getInt(ConfigKeys.KEY_DISABLE_PRIVACY) == 1;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Falls back to the pending id while config has no customer id, e.g. before runInit has
     * reconciled them.
     */
    public String getCustomerId() {
        if (config == null) {
            return pendingCustomerId;
        }

        String customerId = config.customerId;
        if (TextUtils.isEmpty(customerId)) {
            customerId = pendingCustomerId;
        }
        return customerId;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Answers from config first, then from the persisted id. Otherwise the listener is registered
     * once and passed to the data manager. If no manager exists yet, it waits for setUserId or a
     * failure.
     */
    public void requestUserId(GetUerIdListener listener) {
        if (listener == null)
            return;

        if (!TextUtils.isEmpty(config.userId)) {
            listener.onSuccess(config.userId);
        } else {
            if (!TextUtils.isEmpty(SdkLifecycleUtil.getString(ConfigKeys.KEY_USER_ID))) {
                listener.onSuccess(SdkLifecycleUtil.getString(ConfigKeys.KEY_USER_ID));
            } else {
                synchronized (userIdListeners) {
                    if (!userIdListeners.contains(listener)) {
                        userIdListeners.add(listener);
                    }
                }

                if (dataManager != null) {
                    dataManager.requestUserId(listener);
                }
            }
        }
    }

    /**
     * Always records the argument as pending, even when empty. A non-empty id that differs from
     * the current one is persisted and stored in config, and the data manager refreshes.
     */
    public void setCustomerId(String customerIdArg){
        pendingCustomerId = customerIdArg;

        if (config != null && !TextUtils.isEmpty(pendingCustomerId)) {
            String customerId = config.customerId;
            if (TextUtils.isEmpty(customerId) || !customerId.equals(pendingCustomerId)) {
                customerId = pendingCustomerId;
                SdkLifecycleUtil.putString(ConfigKeys.KEY_CUSTOMER_ID, customerId);
                config.customerId = customerId;

                if (dataManager != null) {
                    dataManager.refresh();
                }
            }
        }
    }

    /**
     * The manager is created on demand before the id is forwarded.
     */
    public void setFirebaseId(String firebaseId) {
        if (dataManager == null) {
            dataManager = new AnalyticsDataManager();
        }
        dataManager.setFirebaseId(firebaseId);
    }

    /**
     * Removes the listener from the local list, then tells the data manager through a call that
     * takes no listener argument.
     */
    public void removeUserIdListener(GetUerIdListener listener) {
        if (listener == null)
            return;

        if (userIdListeners.size() > 0) {
            synchronized (userIdListeners) {
                if (userIdListeners.contains(listener)) {
                    userIdListeners.remove(listener);
                }
            }
        }

        if (dataManager != null)
            dataManager.removeUserIdListener();
    }
}
