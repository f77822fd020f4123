package exception;

/**
 * The configuration file or its defaults could not be loaded.
 */
public class AuthException extends InitializationException {
    public AuthException(String message) {
        super(message);
    }
}
