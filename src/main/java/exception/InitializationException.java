package exception;

/**
 * The application could not load its session.
 */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
