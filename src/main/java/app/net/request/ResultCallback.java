/*
 * Reports a request's result as its response text on success or an error message on failure.
 */
package app.net.request;

public interface ResultCallback {

    void onSuccess(String response);

    void onFail(String errorMsg);
}
