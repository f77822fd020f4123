package util;

/**
 * Codes and values shared by the app's view models and screens.
 */
public class AppConstants {
    private AppConstants() {
    }

    // Names of the account-file and bind steps (kept in locals, never read back).
    public static final Integer SAVE_KEY = 1;
    public static final Integer BIND_ONLINE_KEY = 2;
    public static final Integer BIND_COMPLETE_KEY = 3;
    public static final Integer UPDATE_COMPLETE_KEY = 4;
    public static final Integer UPDATE_BIND_KEY = 5;
    public static final Integer SESSION_KEY = 6;
    public static final Integer DIALOG_MODE = 0;
    public static final Integer DEFAULT_VALUE = 0;

    /** A failed operation with no more specific code. */
    public static final Integer ERROR_CODE_KEY = 20000;
    /** An offline account with the same OTP serial already exists. */
    public static final int ACCOUNT_ALREADY_EXISTS = 20036;
    public static final int DUPLICATE_NAME_CODE = ACCOUNT_ALREADY_EXISTS;

    /** Result of the authentication screen when it did not succeed. */
    public static final Integer RESULT_FAILED = android.app.Activity.RESULT_CANCELED;
    /** How long a success dialog stays before the screen moves on. */
    public static final Integer DELAY_MS = 2000;
    public static final Integer DELAY_MILLIS = DELAY_MS;
}
