/*
 * Approves a SoftCert request. On success it starts an ACTION_VIEW intent whose URI is built from
 * the returned SoftCertInfo. Approval uses the stored id when present and the hardware serial
 * otherwise, and that same id is appended to the session string in the URI. A result that is null,
 * or that lacks an approval URL or a session string, counts as failure and gives 20025.
 */
package authentication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.authentication.SoftCertAuthentication;
import com.quavevia.module.authentication.SoftCertInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.QuaveviaApplication;

import util.ContextUtil;
import logging.AppLog;

public class SoftCertAuthenticator extends AuthenticatorBase {

    private String serialId;

    public SoftCertAuthenticator(Context context, Account account, RequestInfo requestInfo) {
        super(context, account, requestInfo);
        SharedPreferences prefs = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.serialId = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    @Override
    public int authenticate(String longitude, String latitude) {
        try {
            if (context == null) {
                AppLog.log(Logger.ERROR, SoftCertAuthenticator.class, "Invalid context");
                return 20025;
            }

            DeviceAuthentication deviceAuth = ((QuaveviaApplication) this.context.getApplicationContext()).getSession().getAuthentication().getDeviceAuthentication();
            if (deviceAuth == null || deviceAuth.getRemainingTry() <= 0 || deviceAuth.getKeyInfo().equals("")) {
                // The null test guards the other calls; an unusable device authentication gives
                // 20002 before approval.
                return 20002;
            }

            String deviceName = ContextUtil.getDeviceName(this.context.getApplicationContext());
            SoftCertAuthentication softCertAuthentication = new SoftCertAuthentication();
            SoftCertInfo info = null;
            if (this.serialId != null) {
                info = softCertAuthentication.approve(this.serialId, deviceName, true, longitude, latitude, requestInfo.getRequestId(), account.getAccountInfo(), deviceAuth);
            } else {
                info = softCertAuthentication.approve(Build.SERIAL, deviceName, longitude, latitude, requestInfo.getRequestId(), account.getAccountInfo(), deviceAuth);
            }

            // Only the approval URL and the session string are checked. A null username or pubkey
            // is concatenated as the text "null".
            if (info != null && info.getApprovalUrl() != null && info.getSessionString() != null) {
                // The session string is joined with the same id that the approval used.
                String sessionToken = info.getSessionString() + "." + (this.serialId != null ? this.serialId : Build.SERIAL);
                // Example: approval URL A, username u, session s, id d and key k give Au/s.d/k.
                // The username follows A directly, so any separator has to come from A.
                String urlScheme = info.getApprovalUrl() + info.getUsername() + "/" + sessionToken + "/" + info.getPubkey();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
                return 0;
            }

            // Also returned when approve gives null.
            return 20025;
        } catch (QuaveviaException e) {
            AppLog.log(Logger.ERROR, SoftCertAuthenticator.class, ContextUtil.getStackTraceString(e));
            return e.getErrorCode();
        }
    }
}
