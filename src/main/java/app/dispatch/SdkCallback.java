/*
 * The dispatcher's view of the SDK: whether it may upload (network and a user id) and storage
 * orders sent through trackEvent with EventName data.
 */
package app.dispatch;

import app.storage.event.EventName;

/**
 * What the dispatcher needs from the SDK: the state to upload in, and storage.
 */
public interface SdkCallback {
    boolean isNetworkAvailable();

    void trackEvent(EventName eventName, Object data);

    boolean hasUserId();
}
