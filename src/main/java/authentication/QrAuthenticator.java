/*
 * Approves a QR request with a code the caller supplies. The work is in approveQr, not in
 * authenticate. approveQr checks device support first, then the context and the device
 * authentication. It then builds a new Account from getAccountInfo and getOtpInfo and hands it,
 * with the code and the coordinates, to QrAuthentication. The stored id is used when present and
 * the hardware serial otherwise.
 */
package authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.QrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.QuaveviaApplication;

import util.ContextUtil;
import logging.AppLog;
import security.DeviceChecker;

public class QrAuthenticator extends AuthenticatorBase {

    private String serialId;

    public QrAuthenticator(Context context, Account account, RequestInfo requestInfo) {
        super(context, account, requestInfo);
        SharedPreferences prefs = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.serialId = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    @Override
    public int authenticate(String longitude, String latitude) {
        // Always reports success without contacting the library; QR approval goes only through
        // approveQr.
        return 0;
    }

    /**
     * Approves a QR request with its scanned code; returns 0, 20012 for an unsupported device,
     * 20002 for unusable device key data, the library error code, or 20025.
     */
    public int approveQr(String longitude, String latitude, String qrCode) {
        QrAuthentication qrAuthentication = new QrAuthentication();
        try {
            // Device support is checked first, so an unsupported device returns 20012 even when
            // the device authentication would also fail.
            if (!DeviceChecker.isDeviceSupported(this.context)) {
                return 20012;
            }

            if (context == null) {
                AppLog.log(Logger.ERROR, QrAuthenticator.class, "Invalid context");
                return 20025;
            }

            DeviceAuthentication deviceAuth = ((QuaveviaApplication) this.context.getApplicationContext()).getSession().getAuthentication().getDeviceAuthentication();
            // The null test guards the other calls; no device authentication, no tries left or
            // empty key info gives 20002.
            if (deviceAuth == null || deviceAuth.getRemainingTry() <= 0 || deviceAuth.getKeyInfo().equals("")) {
                return 20002;
            }

            // The library receives a new Account object built from the field's account info and
            // getOtpInfo, not the field itself.
            Account toAuth = new Account(account.getAccountInfo(), account.getOtpInfo());
            String deviceName = ContextUtil.getDeviceName(this.context.getApplicationContext());

            if (this.serialId != null) {
                if (qrAuthentication.approve(this.serialId, deviceName, longitude, latitude, qrCode, true, toAuth, deviceAuth))
                    return 0;
            } else {
                if (qrAuthentication.approve(Build.SERIAL, deviceName, longitude, latitude, qrCode, toAuth, deviceAuth))
                    return 0;
            }

        } catch (QuaveviaException e) {
            AppLog.log(Logger.ERROR, QrAuthenticator.class, ContextUtil.getStackTraceString(e));
            return e.getErrorCode();
        }
        // Reached when either approve overload returns false.
        return 20025;
    }
}
