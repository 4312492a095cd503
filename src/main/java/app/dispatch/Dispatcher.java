/*
 * Uploads stored events: register supplies the SDK hooks, flush starts an upload, and resume
 * starts one again.
 */
package app.dispatch;

/**
 * Uploads the stored events.
 */
public interface Dispatcher {
    void register(SdkCallback callback);

    void flush();

    void resume();
}
