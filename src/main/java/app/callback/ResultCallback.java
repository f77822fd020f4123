/*
 * Callback contract: success carries nothing, failure carries a code and message.
 */
package app.callback;

public interface ResultCallback {
    void onSuccess();

    void onError(Integer code, String message);
}
