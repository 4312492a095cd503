/*
 * Sends the requests for server data and routes each answer. refresh fetches the user id and
 * passes the group id, ab group and user id on to storage and the controller. load fetches the
 * remote config for the controller and the two layer listeners. fetch serves conversion and DL
 * data to a caller's listener, and DL answers also go to every registered PayloadEvent. The
 * listeners live in fields set from outside, and a field left unset simply receives nothing.
 */
package app.net.request;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.SdkLifecycleUtil;
import com.zaltavik.analysis.utils.SdkLogger;

import app.analytics.AnalyticsController;
import app.config.ConfigKeys;
import app.net.request.callback.PayloadEvent;
import app.remote.server.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the requests for the server's data and hands the answers on: the user id to the
 * controller, the remote config to loadSavedConfig and the layer listeners, data answers to
 * their listeners.
 */
public class AnalyticsDataManager {

    /**
     * Each layer listener is told at most once per load, and only when its field in the config
     * answer is non-empty.
     */
    private PayUserLayerDataListener payUserListener;
    private UserAdLayerDataListener userAdListener;
    /**
     * Copy-on-write, so payloads can be added from any thread while an answer is iterating over
     * them; the loop sees a snapshot.
     */
    private final List<PayloadEvent> payloads = new CopyOnWriteArrayList<>();
    /**
     * The latest user id request, kept so that refresh can check isRunning.
     */
    private UserIdRequest userIdRequest;

    /**
     * Asks the server for a user id, unless a request for one is under way.
     */
    public synchronized void refresh() {
        // synchronized makes the running check and the replacement atomic, so two concurrent calls
        // start only one request.
        if (userIdRequest != null && userIdRequest.isRunning()) {
            return;
        }
        userIdRequest = new UserIdRequest();
        userIdRequest.setListener(new ResponseListener() {
            @Override
            public void onResponse(String response, int code) {
                try {
                    // Expects a JSON object; optString turns any missing field into "" rather than
                    // throwing.
                    JSONObject json = new JSONObject(response);
                    // The group id is read by setUserId, so it is stored first.
                    SdkLifecycleUtil.putString(ConfigKeys.KEY_GROUP_ID, json.optString("groupId"));
                    AbConfig.abGroup = json.optString("ab");
                    AnalyticsController.getInstance().setUserId(json.optString("userId"));
                } catch (JSONException e) {
                    // A malformed answer is reported through the same failure path, so the
                    // controller still hears a result.
                    onError(e.toString(), code);
                }
            }

            @Override
            public void onError(String errorMsg, int code) {
                // For example: "get user id failed, code 500 " followed by the message.
                AnalyticsController.getInstance().onUserIdResult("get user id failed, code " + code + " " + errorMsg);
            }
        });
        userIdRequest.startRequest();
    }

    /**
     * The controller keeps the waiting listener; here the server is asked.
     */
    public void requestUserId(GetUerIdListener listener) {
        refresh();
    }

    /**
     * Nothing to clear: the waiting listeners are the controller's.
     */
    public void removeUserIdListener() {
    }

    public void load() {
        ConfigRequest request = new ConfigRequest();
        request.setListener(new ResponseListener() {
            @Override
            public void onResponse(String response, int code) {
                // The raw answer reaches the controller first, whether or not it parses below.
                AnalyticsController.getInstance().loadSavedConfig(response);
                try {
                    JSONObject json = new JSONObject(response);
                    // optString yields "" for a missing field, which answer drops. A nested JSON
                    // value arrives as its JSON text.
                    answer(payUserListener, json.optString(ConfigKeys.FIELD_PAY_USER_LAYER));
                    answer(userAdListener, json.optString(ConfigKeys.FIELD_USER_AD_LAYER));
                } catch (JSONException e) {
                    // A parse failure is only printed; the layer listeners are not told.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg, int code) {
                // A failed load is only logged, and no listener hears of it.
                SdkLogger.warn("load config failed, code " + code + " " + errorMsg);
            }
        });
        request.startRequest();
    }

    /**
     * A null listener or an empty value means nothing is called.
     */
    private static void answer(ResultCallback listener, String value) {
        if (listener != null && !TextUtils.isEmpty(value)) {
            listener.onSuccess(value);
        }
    }

    public void setFirebaseId(String firebaseId) {
        // Stored on the config before the request starts.
        AnalyticsController.getInstance().getConfig().firebaseId = firebaseId;
        new FirebaseGetter(firebaseId).start();
    }

    public void setAfid(String afid) {
        new AfIdRequest(afid).startRequest();
    }

    public void getConversionData(String data, AFConversionDataResultListener listener) {
        // false: conversion answers go only to the given listener.
        fetch(ServerConfig.getConversionUrl(), data, listener, false);
    }

    public void getUserDlData(String data, UserDlLayerDataListener listener) {
        fetch(ServerConfig.getUserDlUrl(), data, listener, true);
    }

    /**
     * The answer goes to the listener and, for DL data, to every payload listener too.
     */
    private void fetch(String url, String data, final ResultCallback listener, final boolean toPayloads) {
        // The URL is "" while the server address is unset.
        DataGetter getter = new DataGetter(url, data);
        getter.setListener(new ResponseListener() {
            @Override
            public void onResponse(String response, int code) {
                // listener is called without a null check, so callers must pass one.
                listener.onSuccess(response);
                // For conversion data the empty list makes this loop do nothing.
                for (PayloadEvent payload : toPayloads ? payloads : List.<PayloadEvent>of()) {
                    payload.onSuccess(response);
                }
            }

            @Override
            public void onError(String errorMsg, int code) {
                // For example: "request failed, code 404 " followed by the server's message.
                String error = "request failed, code " + code + " " + errorMsg;
                listener.onFail(error);
                for (PayloadEvent payload : toPayloads ? payloads : List.<PayloadEvent>of()) {
                    payload.onFail(error);
                }
            }
        });
        getter.start();
    }

    public void addPayload(PayloadEvent payloadEvent) {
        // Never removed here; a listener added twice receives each DL answer twice.
        payloads.add(payloadEvent);
    }

    public void setPayUserListener(PayUserLayerDataListener listener) {
        this.payUserListener = listener;
    }

    public void setUserAdListener(UserAdLayerDataListener listener) {
        this.userAdListener = listener;
    }
}
