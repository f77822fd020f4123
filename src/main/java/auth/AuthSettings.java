/*
 * Records which authentication method a device uses, and copies its key info, authentication info
 * and retry counters into either a PIN holder or a fingerprint holder. The one-argument
 * constructor routes those values by the device's type, so only one holder carries them. The
 * no-argument constructor sets type NONE and leaves every other field null. isFingerprintAvailable
 * does not use this state; it asks the platform FingerprintManager whether fingerprints can be
 * used right now.
 */
package auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.content.ContextCompat;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.FingerprintAuthentication;
import com.quavevia.module.device.PinAuthentication;

public class AuthSettings {
    private AuthenticationType authenticationType;
    private DeviceAuthentication deviceAuthentication;
    private PinAuthentication pinAuthentication;
    private FingerprintAuthentication fingerprintAuthentication;


    public AuthSettings() {
        this.authenticationType = AuthenticationType.NONE;
    }

    /**
     * The argument must not be null, because its type is read at once. Both holders are created
     * here, so neither getter returns null afterwards, but the holder that is not chosen stays as
     * newly constructed.
     */
    public AuthSettings(DeviceAuthentication deviceAuthentication){
        this.deviceAuthentication = deviceAuthentication;
        this.pinAuthentication = new PinAuthentication();
        this.fingerprintAuthentication = new FingerprintAuthentication();
        this.authenticationType = deviceAuthentication.getAuthenticationType();
        if(this.authenticationType == AuthenticationType.FINGERPRINT){
            this.fingerprintAuthentication.setKeyInfo(deviceAuthentication.getKeyInfo());
            this.fingerprintAuthentication.setRemainingTry(deviceAuthentication.getRemainingTry());
            this.fingerprintAuthentication.setTryLimit(deviceAuthentication.getTryLimit());
            this.fingerprintAuthentication.setAuthenticationInfo(deviceAuthentication.getAuthenticationInfo());
        }else{
            // Any type other than FINGERPRINT, including NONE, sends the values to the PIN holder.
            this.pinAuthentication.setKeyInfo(deviceAuthentication.getKeyInfo());
            this.pinAuthentication.setRemainingTry(deviceAuthentication.getRemainingTry());
            this.pinAuthentication.setTryLimit(deviceAuthentication.getTryLimit());
            this.pinAuthentication.setAuthenticationInfo(deviceAuthentication.getAuthenticationInfo());
        }
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public DeviceAuthentication getDeviceAuthentication() {
        return this.deviceAuthentication;
    }

    /**
     * Creates the holder on the first call when the no-argument constructor was used, so callers
     * never receive null.
     */
    public FingerprintAuthentication getFingerprintAuthentication(){
        if(this.fingerprintAuthentication == null){
            this.fingerprintAuthentication = new FingerprintAuthentication();
        }
        return this.fingerprintAuthentication;
    }

    /**
     * getSystemService(Class) needs API 23. Returns true only when USE_FINGERPRINT is granted,
     * hardware is present and at least one fingerprint is enrolled. Any exception, such as a null
     * manager on a device without the service, gives false.
     */
    @TargetApi(23)
    public boolean isFingerprintAvailable(Activity activity){
        boolean isFingerprintAvailable = false;

        try{
            FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);

            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                    Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                if ((fingerprintManager.isHardwareDetected()) && (fingerprintManager.hasEnrolledFingerprints())) {
                    isFingerprintAvailable = true;
                }
            }
        }catch(Exception ex){
            isFingerprintAvailable = false;
        }
        return isFingerprintAvailable;
    }
}
