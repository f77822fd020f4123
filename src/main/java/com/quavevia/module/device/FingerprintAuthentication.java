package com.quavevia.module.device;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.KeyGenerationException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.crypto.Cipher;

/**
 * Device authentication whose KEK handling goes through a keystore-backed Cipher unlocked by
 * fingerprint, together with a PIN.
 */
public class FingerprintAuthentication extends DeviceAuthentication{


    // Error codes defined by the fingerprint HAL
    public static final int FINGERPRINT_ERROR_HW_UNAVAILABLE = 1;
    public static final int FINGERPRINT_ERROR_UNABLE_TO_PROCESS = 2;
    public static final int FINGERPRINT_ERROR_TIMEOUT = 3;
    public static final int FINGERPRINT_ERROR_NO_SPACE = 4;
    public static final int FINGERPRINT_ERROR_CANCELED = 5;
    public static final int FINGERPRINT_ERROR_UNABLE_TO_REMOVE = 6;
    public static final int FINGERPRINT_ERROR_LOCKOUT = 7;
    public static final int FINGERPRINT_ERROR_VENDOR_BASE = 1000;
    /**
     * Application-level code, separate from the HAL codes above. Passed to onError when setup or
     * authentication returns false, or a print is not recognised.
     */
    public static final int FINGERPRINT_ERROR_SET_FINGERPRINT = 101; // Application error

    //fingerprint setting
    public static final int ENCRYPT = 1;
    public static final int DECRYPT = 2;
    /**
     * Set by initCipher. When non-null and nothing is set up yet, onFingerprintAuthentication runs
     * first-time setup with it.
     */
    private String pin = null;


    /**
     * SOURCE retention means the annotation is dropped at compile time. Nothing at runtime limits
     * mode to ENCRYPT or DECRYPT.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CipherMode {
    }

    public interface FingerprintBiometricCallback {

        // Called when fingerprint authentication fails.
        // @param errorCode an integer identifier for the error
        // @param errString a human-readable error string that can be shown in UI
        public void onError(int errorCode, CharSequence errString);

        // Called when a fingerprint is recognized.
        public void onAuthentication(FingerprintAuthentication fingerprintAuthentication);

    }



    public FingerprintAuthentication(){
        super(AuthenticationType.FINGERPRINT);
    }

    /**
     * Copies try counters, key info and encKek. pin is not copied and starts as
     * null.
     */
    public FingerprintAuthentication(FingerprintAuthentication other){
        super(other.getTryLimit(),other.getRemainingTry(),other.getKeyInfo(),other.encKek);
    }

    public Boolean authenticate(Cipher cipher) throws KeyGenerationException {
        if (cipher == null ){
            throw new KeyGenerationException("cipher can't empty");
        }
        return authenticateFingerprintPin(this,cipher);
    }

    public Boolean authenticate(Cipher cipher, String serial) throws KeyGenerationException {
        if (cipher == null ){
            throw new KeyGenerationException("cipher can't empty");
        }
        return authenticateFingerprintPin(this,cipher,serial);
    }

    public Boolean setup(Cipher cipher, String pin) throws KeyGenerationException {
        if (cipher == null ){
            throw new KeyGenerationException("cipher can't empty");
        }
        return createFingerprintPin(this,cipher,pin);
    }

    public Boolean setup(Cipher cipher, String pin, String serial) throws KeyGenerationException {
        if (cipher == null ){
            throw new KeyGenerationException("cipher can't empty");
        }
        return createFingerprintPin(this,cipher,pin,serial);
    }

    /**
     * Only ENCRYPT creates the keystore key before the cipher is built.
     */
    public Cipher getCipher(@CipherMode int mode) throws KeyGenerationException {
        if (mode == ENCRYPT){
            createFingerprintKeyStore();
        }
        return getCipherFingerprint(mode);
    }

    @Override
    public Boolean revoke(){
        try {
            deleteKeyStoreFingerprint();
            keyInfo = "";
            encKek = null;
            authenticationInfo = "";
        } catch (QuaveviaException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * To initiate Cipher for fingerprint authentication
     * @param pin pin kept for the first fingerprint setup
     * @return cipher
     */
    public Cipher initCipher(String pin){
        try {
            this.pin = pin;
            // An empty authentication info means no setup has happened, so the cipher is built for
            // ENCRYPT.
            return getCipher((getAuthenticationInfo().isEmpty()? ENCRYPT : DECRYPT));
        } catch (KeyGenerationException e) {
            e.printStackTrace();
            throw  new RuntimeException(e.getMessage(),e);
        }
    }

    /**
     *
     * @param cipher to used  for
     * @param serial device serial used for setup or authentication
     * @param FingerprintCallback callback for activity
     */
    public void onFingerprintAuthentication (Cipher cipher, String serial, FingerprintBiometricCallback FingerprintCallback){
        try {

            boolean result;
            //need to generate 1st the pin and fingerprint
            if(getAuthenticationInfo().isEmpty() && getKeyInfo().isEmpty() && pin != null){
                result = setup(cipher,pin,serial);
            } else {
                result = authenticate(cipher,serial);
            }
            // Success restores the full try count.
            if (result) {
                setRemainingTry(getTryLimit());
                FingerprintCallback.onAuthentication(this);
                return;
            }
            // Any false result revokes, deleting the keystore entry and encKek, so setup must be
            // repeated.
            revoke();
            FingerprintCallback.onError(FINGERPRINT_ERROR_SET_FINGERPRINT, "Failed authentication with fingerprint");

        }catch (Exception e){
            // Exceptions also revoke before being rethrown unchecked.
            revoke();
            throw  new RuntimeException(e.getMessage(),e);
        }
    }

    public void updateNewRemainingTry(){
        int remainingTry = getRemainingTry();
        // Stops at zero and never goes negative.
        if ( remainingTry > 0 ) {
            setRemainingTry(--remainingTry);
        }
    }
}
