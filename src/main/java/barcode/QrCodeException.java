package barcode;

/**
 * A QR code that could not be encoded.
 */
public class QrCodeException extends Exception {
    public QrCodeException(Throwable cause) {
        super(cause);
    }
}
