package scanner;

import com.google.zxing.Result;

/**
 * Told about what the camera decodes; called off the UI thread.
 */
public interface ScanListener {
    void onScanResult(Result result);

    default void onScanText(String text) {
    }

    default void onScanError(String errorMessage) {
    }
}
