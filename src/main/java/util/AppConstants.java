package util;

/**
 * Codes and values shared by the app's view models and screens.
 */
public class AppConstants {
    private AppConstants() {
    }

    /** A failed operation with no more specific code. */
    public static final Integer ERROR_CODE_KEY = 20000;
    /** An offline account with the same OTP serial already exists. */
    public static final int ACCOUNT_ALREADY_EXISTS = 20036;

    /** Result of the authentication screen when it did not succeed. */
    public static final Integer RESULT_FAILED = android.app.Activity.RESULT_CANCELED;
    /** How long a success dialog stays before the screen moves on. */
    public static final Integer DELAY_MS = 2000;
}
