package app.net.request.callback;

import app.net.request.ResultCallback;

/**
 * Registered through setDataCallback; also receives the answers to user DL data requests.
 */
public interface PayloadEvent extends ResultCallback {

}
