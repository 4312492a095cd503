/*
 * Receives a request's outcome: the body with its HTTP code, or an error message with a code.
 */
package app.net.request;

public interface ResponseListener {
    void onResponse(String response, int code);

    void onError(String errorMsg, int code);
}
