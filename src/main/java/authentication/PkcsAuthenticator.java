/*
 * Works in three stages. First it checks the context and the certificate. Then it signs the
 * request's random string through the token manager, using the certificate's handle. Last, it
 * sends the signature and the encoded certificate to AudioPassAuthentication, choosing the stored
 * id or the hardware serial as the other authenticators do. The finally block closes the token
 * session and wipes the signature on every exit, the early returns included. Results are 0, 20025,
 * 21007, 20002, 21008, 21006 or a library code.
 */
package authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AudioPassAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.QuaveviaApplication;

import util.ContextUtil;
import logging.AppLog;
import app.token.AudioTokenManager;
import app.token.TokenCertificate;

import java.util.Arrays;

import javax.security.cert.CertificateEncodingException;

/**
 * Approves a request by signing its random string with the key behind the token session, then
 * sending that signature together with the chosen certificate.
 */
public class PkcsAuthenticator extends AuthenticatorBase {

    /**
     * Must carry both a handle and a certificate; if either is missing, the result is 21007 before
     * any device check.
     */
    private TokenCertificate tokenCertificate;
    private String serialId;

    public PkcsAuthenticator(Context context, Account account, RequestInfo requestInfo, TokenCertificate tokenCertificate) {
        super(context, account, requestInfo);
        this.tokenCertificate = tokenCertificate;
        SharedPreferences prefs = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.serialId = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    @Override
    public int authenticate(String longitude, String latitude) {
        // Declared outside the try so that the finally block can wipe it.
        byte[] signature = null;
        try {
            if (context == null) {
                AppLog.log(Logger.ERROR, PkcsAuthenticator.class, "Invalid context");
                return 20025;
            } else if (tokenCertificate == null || !tokenCertificate.hasHandle() || !tokenCertificate.hasCertificate()) {
                return 21007;
            }

            DeviceAuthentication deviceAuth = ((QuaveviaApplication) this.context.getApplicationContext()).getSession().getAuthentication().getDeviceAuthentication();
            if (deviceAuth == null || deviceAuth.getRemainingTry() <= 0 || deviceAuth.getKeyInfo().equals("")) {
                return 20002;
            }

            AudioTokenManager tokenManager = AudioTokenManager.getInstance();
            long handle = tokenCertificate.getHandle();
            // The random string is turned into bytes with the platform default charset before
            // signing.
            signature = tokenManager.sign(handle, 0, requestInfo.getRandomString().getBytes());

            // A null signature counts as a signing failure and gives 21008.
            if (signature == null) {
                AppLog.log(Logger.ERROR, PkcsAuthenticator.class, "Unable to generate signature");
                return 21008;
            }

            String deviceName = ContextUtil.getDeviceName(this.context.getApplicationContext());
            AudioPassAuthentication audioPassAuthentication = new AudioPassAuthentication();
            if (this.serialId != null) {
                // getEncoded can throw CertificateEncodingException, which is caught below and
                // mapped to 21006.
                if (audioPassAuthentication.approve(this.serialId, deviceName, true, account.getAccountInfo(), requestInfo.getRequestId(), longitude, latitude, deviceAuth, signature, tokenCertificate.getCertificate().getEncoded()))
                    return 0;
            } else {
                if (audioPassAuthentication.approve(Build.SERIAL, deviceName, account.getAccountInfo(), requestInfo.getRequestId(), longitude, latitude, deviceAuth, signature, tokenCertificate.getCertificate().getEncoded()))
                    return 0;
            }

            return 20025;
        } catch (QuaveviaException e) {
            AppLog.log(Logger.ERROR, PkcsAuthenticator.class, ContextUtil.getStackTraceString(e));
            return e.getErrorCode();
        } catch (CertificateEncodingException e) {
            AppLog.log(Logger.ERROR, PkcsAuthenticator.class, ContextUtil.getStackTraceString(e));
            return 21006;
        } catch (Exception e) {
            AppLog.log(Logger.ERROR, PkcsAuthenticator.class, ContextUtil.getStackTraceString(e));
            return 20025;
        } finally {
            // Because this runs in finally, the session also ends when approval fails, when it
            // throws, and on returns made before signing.
            AudioTokenManager.getInstance().closeSession();
            if (signature != null) {
                // clear memory
                Arrays.fill(signature, (byte) 0);
            }
        }
    }

}
