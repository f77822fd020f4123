/*
 * Receives the outcome of fetchOfflineOtp: the OTP info, or an error code.
 */
package app.account;

import com.quavevia.module.otp.OtpInfo;

public interface OtpCallback {
    void onSuccess(OtpInfo otpInfo);
    void onError(Integer error);
}
