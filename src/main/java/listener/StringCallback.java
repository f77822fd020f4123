package listener;

/**
 * Receives a string produced asynchronously, such as the push token.
 */
public interface StringCallback {
    void onResult(String token);
}
