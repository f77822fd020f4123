/*
 * Base for request authenticators. The constructor keeps the context, account and request info,
 * and reads an optional stored device id from private preferences. Subclasses supply authenticate,
 * while reject sends a rejection for the same request. Before contacting the library, reject and
 * each subclass approval path fetch the session's device authentication and stop when it is
 * unusable. Results are int codes, where 0 means success.
 */
package authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.QuaveviaApplication;

import util.ContextUtil;
import app.account.AccountManager;
import logging.AppLog;

public abstract class AuthenticatorBase {

    protected Context context;
    protected Account account;
    protected RequestInfo requestInfo;

    /**
     * Read once at construction. It is null when the preference was never written, and then reject
     * sends Build.SERIAL instead.
     */
    private String uniqueId;

    /**
     * The preference file name and the key are the same string.
     */
    AuthenticatorBase(Context context, Account account, RequestInfo requestInfo) {
        this.context = context;
        this.account = account;
        this.requestInfo = requestInfo;
        SharedPreferences prefs = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.uniqueId = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    /**
     * Implementations return 0 on success or a non-zero code.
     */
    public abstract int authenticate(String longitude, String latitude);

    /**
     * Reject the request authentication.
     *
     * @return {@code 0} on success, otherwise an error code
     */
    public int reject(String longitude, String latitude) {
        try {
            // A null context gives 20024 before any session lookup.
            if (context == null) {
                AppLog.log(Logger.ERROR, getClass(), "Invalid context");
                return 20024;
            }

            // The session is reached through the application context, so the cast needs that
            // context to be the app's own Application subclass; a ClassCastException is not caught
            // here.
            DeviceAuthentication deviceAuth = ((QuaveviaApplication) this.context.getApplicationContext()).getSession().getAuthentication().getDeviceAuthentication();
            // The null test comes first so it guards the later calls. An absent device
            // authentication, zero or negative remaining tries, or empty key info all return 20002
            // without calling the service.
            if (deviceAuth == null || deviceAuth.getRemainingTry() <= 0 || deviceAuth.getKeyInfo().equals("")) {
                return 20002;
            }

            AuthenticationService authenticationService = new AuthenticationService();
            // This is LiveData.getValue, so it is null if no device info has been posted yet.
            DeviceInfo deviceInfo = AccountManager.getInstance(this.context).getDeviceInfoLiveData().getValue();

            // The stored id goes to the overload with an extra true argument, and the hardware
            // serial goes to the one without it. A false result from either gives 20024.
            if (uniqueId != null) {//use uniqueId
                if (!authenticationService.rejectRequest(uniqueId, this.account.getAccountInfo(), deviceInfo, requestInfo.getRequestId(), longitude, latitude, true, deviceAuth))
                    return 20024;
            } else {
                if (!authenticationService.rejectRequest(Build.SERIAL, this.account.getAccountInfo(), deviceInfo, requestInfo.getRequestId(), longitude, latitude, deviceAuth))
                    return 20024;
            }

            return 0;
        } catch (QuaveviaException e) {
            // A library error is logged with its stack trace, and its own error code is returned
            // instead of 20024.
            AppLog.log(Logger.ERROR, getClass(), ContextUtil.getStackTraceString(e));
            return e.getErrorCode();
        }
    }
}
