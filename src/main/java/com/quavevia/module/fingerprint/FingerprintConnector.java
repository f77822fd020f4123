package com.quavevia.module.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.quavevia.module.device.FingerprintAuthentication;

/**
 * Connects the device's fingerprint sensor to a FingerprintAuthentication: listens with the
 * authentication's cipher and hands an accepted print's cipher back to it (setting up the
 * fingerprint key with the PIN given by setPin, or unlocking with it). Error codes are the
 * sensor's, plus FingerprintAuthentication.FINGERPRINT_ERROR_SET_FINGERPRINT for a print that was
 * read but not accepted.
 */
public class FingerprintConnector {
    public interface Callback extends FingerprintAuthentication.FingerprintBiometricCallback {
    }

    private final Activity activity;
    private final Callback callback;
    private final FingerprintAuthentication key;
    private final String serial;
    private FingerprintManager manager;
    private CancellationSignal cancellationSignal;
    private String pin;

    public FingerprintConnector(Activity activity, Callback callback, FingerprintAuthentication key) {
        this(activity, callback, key, null);
    }

    public FingerprintConnector(Activity activity, Callback callback, FingerprintAuthentication key, String serial) {
        this.activity = activity;
        this.callback = callback;
        this.key = key;
        this.serial = serial;
    }

    /** True when the device has a sensor and at least one enrolled print. */
    public boolean init() throws Exception {
        manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprintSupported() && manager.hasEnrolledFingerprints();
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean fingerprintSupported() {
        return manager != null && manager.isHardwareDetected();
    }

    public void startListening() {
        stopListening();
        cancellationSignal = new CancellationSignal();
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(key.initCipher(pin));
        manager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onError(FingerprintAuthentication.FINGERPRINT_ERROR_SET_FINGERPRINT, "Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                key.onFingerprintAuthentication(result.getCryptoObject().getCipher(), serial, callback);
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
