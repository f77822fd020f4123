package exception;

/**
 * The native client library is missing or failed.
 */
public class NativeException extends Exception {
    public NativeException(String message) {
        super(message);
    }
}
