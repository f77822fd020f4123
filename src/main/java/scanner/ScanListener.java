package scanner;

import com.google.zxing.Result;

/**
 * Receives what camera.CameraController reads from the camera frames. Calls come from the
 * controller's analysis thread, not the UI thread.
 */
public interface ScanListener {
    /** A barcode decoded from a frame, any format. */
    void onScanResult(Result result);

    /** The text of each decoded barcode, after onScanResult. */
    default void onScanText(String text) {
    }

    /** The camera could not be started. */
    default void onScanError(String errorMessage) {
    }
}
