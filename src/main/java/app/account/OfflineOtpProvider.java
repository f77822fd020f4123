/*
 * Fetches an offline OTP from the OTP service on a background task and reports the result through
 * an OtpCallback. The shared instance and its static service are created lazily by getInstance.
 * The phone id picks which service overload is called.
 */
package app.account;

import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpService;

import util.AppConstants;
import app.task.BackgroundTask;

public class OfflineOtpProvider {
    private static OfflineOtpProvider instance;
    /**
     * Checks the service separately from the instance, so each call guarantees both exist.
     */
    public static OfflineOtpProvider getInstance(){
        if(instance == null){
            instance = new OfflineOtpProvider();
        }
        if(otpService == null){
            otpService = new OtpService();
        }
        return instance;
    }
    private static OtpService otpService;

    public void fetchOfflineOtp(String activationCode, String activationPin, String phoneId, DeviceAuthentication deviceAuthentication, OtpCallback callback){
        new BackgroundTask() {
            @Override
            public Object doInBackground() {
                OtpInfo otpInfo;
                try {
                    // A null phone id selects the overload that takes no phone id.
                    if (phoneId != null) {
                        otpInfo = otpService.getOfflineOtp(activationCode, activationPin, phoneId, deviceAuthentication);
                    } else {
                        otpInfo = otpService.getOfflineOtp(activationCode, activationPin, deviceAuthentication);
                    }
                    // The callback is invoked from doInBackground, not onPostExecute, so it runs
                    // wherever the task does its background work. Exceptions other than
                    // QuaveviaException reach no callback.
                    if (otpInfo != null) {
                        callback.onSuccess(otpInfo);
                    } else {
                        // A null OtpInfo without an exception is reported as the generic error
                        // code.
                        callback.onError(AppConstants.ERROR_CODE_KEY);
                    }
                } catch (QuaveviaException e) {
                    callback.onError(e.getErrorCode());
                }
                // The result is delivered only through the callback, so the task returns nothing
                // and onPostExecute does nothing.
                return null;
            }

            @Override
            public void onPostExecute(Object o) {

            }
        }.execute();
    }
}
