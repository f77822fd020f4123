/*
 * Approves a request through CrAuthentication. It sends the device id and device name, the
 * account, the request id, the coordinates, the device authentication and the request's random
 * string. As in the base class, the stored id is used when present and the hardware serial
 * otherwise. Results are 0 on approval, 20002 for unusable device authentication, a library error
 * code, or 20025 for anything else.
 */
package authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.CrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.QuaveviaApplication;

import util.ContextUtil;
import logging.AppLog;

public class CrAuthenticator extends AuthenticatorBase {

    /**
     * Holds the same preference value the base class keeps in a private field, since subclasses
     * cannot read that field.
     */
    private String serialId;

    public CrAuthenticator(Context context, Account account, RequestInfo requestInfo) {
        super(context, account, requestInfo);
        SharedPreferences prefs = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.serialId = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    @Override
    public int authenticate(String longitude, String latitude) {
        try {
            if (context == null) {
                AppLog.log(Logger.ERROR, CrAuthenticator.class, "Invalid context");
                return 20025;
            }

            DeviceAuthentication deviceAuth = ((QuaveviaApplication) this.context.getApplicationContext()).getSession().getAuthentication().getDeviceAuthentication();
            // The order matters: the null test guards the other two calls, and any failure returns
            // 20002.
            if (deviceAuth == null || deviceAuth.getRemainingTry() <= 0 || deviceAuth.getKeyInfo().equals("")) {
                return 20002;
            }

            String deviceName = ContextUtil.getDeviceName(this.context.getApplicationContext());
            CrAuthentication crAuthentication = new CrAuthentication();
            // A false approval falls through to 20025 rather than to a separate code.
            if (this.serialId != null) {
                if (crAuthentication.approve(this.serialId, deviceName, true, account, requestInfo.getRequestId(), longitude, latitude, deviceAuth, requestInfo.getRandomString()))
                    return 0;
            } else {
                if (crAuthentication.approve(Build.SERIAL, deviceName, account, requestInfo.getRequestId(), longitude, latitude, deviceAuth, requestInfo.getRandomString()))
                    return 0;
            }

            return 20025;
        } catch (QuaveviaException e) {
            AppLog.log(Logger.ERROR, CrAuthenticator.class, ContextUtil.getStackTraceString(e));
            return e.getErrorCode();
        } catch (Exception e) {
            AppLog.log(Logger.ERROR, CrAuthenticator.class, ContextUtil.getStackTraceString(e));
            return 20025;
        }
    }
}
