/*
 * Handles one authentication request at a time, from fetch through approval or rejection.
 * fetchRequestInfo, using a request id, or fetchQrRequestInfo, using a scanned code, loads the
 * RequestInfo and matching local account on a background task and posts them to LiveData.
 * approveRequest and rejectRequest later read that RequestInfo back and choose an authenticator by
 * its authentication method. AUDIO_PASS approvals need loadCertificates and setSelectedCertificate
 * to run first. Each task's result is cast to Integer in onPostExecute, where 0 means success.
 * Stored pending requests are removed on approval, rejection or clearRequest.
 */
package app.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.authentication.QrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;

import java.util.ArrayList;
import java.util.List;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.request.AuthRequestStore;
import app.request.PendingRequest;
import app.task.BackgroundTask;
import app.token.AudioTokenManager;
import app.token.TokenCertificate;
import auth.AuthState;
import authentication.CrAuthenticator;
import authentication.PkcsAuthenticator;
import authentication.QrAuthenticator;
import authentication.SoftCertAuthenticator;

public class RequestViewModel extends AndroidViewModel {
    /**
     * Saved by fetchQrRequestInfo and read by approveRequest for QR approvals, so both calls must
     * go to the same view model.
     */
    private String qrCode;
    /**
     * Null until setSelectedCertificate is called, and used only by the AUDIO_PASS approval path.
     */
    private TokenCertificate selectedCertificate;
    private Application application;
    private MutableLiveData<RequestInfo> requestInfoLiveData;
    private MutableLiveData<Account> accountLiveData;
    private MutableLiveData<ArrayList<TokenCertificate>> certificatesLiveData;
    /**
     * Read from the same build-serial preference as the other view models. When it is non-null, it
     * selects the overloads that take it instead of Build.SERIAL.
     */
    private String buildSerialOverride;
    private AuthRequestStore notificationRepository;

    public RequestViewModel(Application application) {
        super(application);
        this.application = application;
        requestInfoLiveData = new MutableLiveData<>();
        accountLiveData = new MutableLiveData<>();
        certificatesLiveData = new MutableLiveData<>();
        notificationRepository = AuthRequestStore.getInstance(application);

        final String PREFERENCE_KEY_BUILDSERIAL = "BUILDSERIAL_UNIQUE_ID";
        final String PREFERENCE_UNIQUE_ID_BUILDSERIAL = "BUILDSERIAL_UNIQUE_ID";

        SharedPreferences sharedPrefs_build = application.getApplicationContext().getSharedPreferences(
                PREFERENCE_KEY_BUILDSERIAL, Context.MODE_PRIVATE);

        buildSerialOverride = sharedPrefs_build.getString(PREFERENCE_UNIQUE_ID_BUILDSERIAL, null);
    }

    /**
     * Works from the request posted by an earlier fetch. If there is no request, or no local
     * account for it, it returns 20028 without building an authenticator. Methods other than the
     * four handled here return 20023.
     */
    public void approveRequest(final String longitude, final String latitude, final OperationCallback callback) {

        new BackgroundTask() {
            @Override
            public Object doInBackground() {


                RequestInfo requestInfo = requestInfoLiveData.getValue();
                // The account is looked up again here, and the result, even when null, is posted
                // to accountLiveData before the checks.
                Account account = requestInfo == null ? null : AccountManager.getInstance(application).findAccount(requestInfo.getAccountId());
                accountLiveData.postValue(account);

                if (account == null || requestInfoLiveData.getValue() == null) {
                    return 20028;
                }

                if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.SOFT_CERT) {

                    SoftCertAuthenticator softCertAuthenticator = new SoftCertAuthenticator(application, account, requestInfo);

                    Configuration.getInstance().getApprovalUrl();
                    return softCertAuthenticator.authenticate(longitude, latitude);
                } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {

                    // Uses the certificate chosen through setSelectedCertificate, which is null if
                    // none was chosen.
                    PkcsAuthenticator pkcsAuthenticator = new PkcsAuthenticator(application, account, requestInfo, selectedCertificate);
                    return pkcsAuthenticator.authenticate(longitude, latitude);
                } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.QR) {

                    QrAuthenticator qrAuthenticator = new QrAuthenticator(application, account, requestInfo);
                    // Uses the code saved by the most recent fetchQrRequestInfo. That code is null
                    // if no QR fetch ran on this view model.
                    return qrAuthenticator.approveQr(longitude, latitude, qrCode);
                } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR) {


                    CrAuthenticator crAuthenticator = new CrAuthenticator(application, account, requestInfo);
                    return crAuthenticator.authenticate(longitude, latitude);
                } else {
                    return 20023;
                }
            }

            @Override
            public void onPostExecute(Object object) {
                // The background result is an Integer, and 0 means success. Every other value goes
                // to onError unchanged.
                Integer result = (Integer) object;
                if (result != 0) {
                    callback.onError(result);
                } else {
                    callback.onSuccess();

                    // On approval the stored request is removed after onSuccess runs. In
                    // rejectRequest it is removed before.
                    notificationRepository.removeRequest(requestInfoLiveData.getValue().getRequestId());
                }
            }
        }.execute();
    }

    /**
     * Posts an empty RequestInfo rather than null, and removes the stored request with this id
     * right away.
     */
    public void clearRequest(String requestId) {

        requestInfoLiveData.postValue(new RequestInfo());
        notificationRepository.removeRequest(requestId);
    }

    /**
     * Asks AuthenticationService for the request's details using the session's device
     * authentication. On success it posts the matching local account, which may be null, and then
     * the request.
     */
    public void fetchRequestInfo(final String requestId, final AccountInfo accountInfo, final OperationCallback callback) {

        new BackgroundTask() {


            // Held in the anonymous task and filled only inside doInBackground.
            RequestInfo requestInfo = null;

            @Override
            public Object doInBackground() {


                // Only QuaveviaException is turned into an error code. Other exceptions are not
                // caught in this block.
                AuthState session = ((QuaveviaApplication) application).getSession();
                try {

                    DeviceAuthentication deviceAuthentication = session.getAuthentication().getDeviceAuthentication();
                    AuthenticationService authenticationService = new AuthenticationService();

                    // With a stored serial, the overload that takes an extra true argument is
                    // called; otherwise Build.SERIAL is passed.
                    if (buildSerialOverride != null) {

                        requestInfo = authenticationService.getRequestInfo(buildSerialOverride, requestId, true, accountInfo, deviceAuthentication);
                    } else {
                        requestInfo = authenticationService.getRequestInfo(Build.SERIAL, requestId, accountInfo, deviceAuthentication);
                    }
                    Account account = AccountManager.getInstance(application).findAccount(requestInfo.getAccountId());

                    accountLiveData.postValue(account);
                    requestInfoLiveData.postValue(requestInfo);
                    return 0;
                } catch (QuaveviaException e) {
                    e.printStackTrace();
                    return e.getErrorCode();
                }
            }

            @Override
            public void onPostExecute(Object object) {

                Integer result = (Integer) object;
                if (result == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(result);
                }
            }
        }.execute();

    }

    public MutableLiveData<Account> getAccountLiveData() {
        return accountLiveData;
    }

    public MutableLiveData<ArrayList<TokenCertificate>> getCertificatesLiveData() {
        return certificatesLiveData;
    }

    /**
     * Returns the store's LiveData of pending requests directly, so observers follow the store.
     */
    public LiveData<List<PendingRequest>> getNotifications() {
        return notificationRepository.getRequests();
    }

    /**
     * Follows the same flow as fetchRequestInfo, but the request is identified by a scanned code.
     */
    public void fetchQrRequestInfo(final String qrCode, final AccountInfo accountInfo, final OperationCallback callback) {
        // Saved before the task starts, so it remains set even when the lookup fails.
        this.qrCode = qrCode;

        new BackgroundTask() {
            RequestInfo requestInfo = null;

            @Override
            public Object doInBackground() {
                AuthState session = ((QuaveviaApplication) application).getSession();
                try {

                    DeviceAuthentication authentication = session.getAuthentication().getDeviceAuthentication();
                    QrAuthentication quickResponseAuth = new QrAuthentication();

                    if (buildSerialOverride != null) {
                        requestInfo = quickResponseAuth.getQrRequestInfo(qrCode, buildSerialOverride, accountInfo, authentication);
                    } else {
                        requestInfo = quickResponseAuth.getQrRequestInfo(qrCode, accountInfo, authentication);
                    }
                    Account account = AccountManager.getInstance(application).findAccount(requestInfo.getAccountId());


                    accountLiveData.postValue(account);

                    requestInfoLiveData.postValue(requestInfo);
                    return 0;
                } catch (QuaveviaException e) {
                    e.printStackTrace();
                    return e.getErrorCode();
                }
            }

            @Override
            public void onPostExecute(Object object) {
                Integer result = (Integer) object;
                if (result == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(result);
                }
            }
        }.execute();
    }

    public MutableLiveData<RequestInfo> getRequestInfoLiveData() {
        return requestInfoLiveData;
    }

    /**
     * Gives the same 20028 and 20023 results as approveRequest. It does not post the account, and
     * it passes a null certificate to the AUDIO_PASS path, so rejecting needs no certificate to be
     * chosen.
     */
    public void rejectRequest(final String longitude, final String latitude, final OperationCallback callback) {

        new BackgroundTask() {
            @Override
            public Object doInBackground() {


                RequestInfo requestInfo = requestInfoLiveData.getValue();
                Account account = requestInfo == null ? null : AccountManager.getInstance(application).findAccount(requestInfo.getAccountId());

                if (account == null || requestInfoLiveData.getValue() == null) {
                    return 20028;
                }

                if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.SOFT_CERT) {

                    SoftCertAuthenticator softCertAuthenticator = new SoftCertAuthenticator(application, account, requestInfo);

                    Configuration.getInstance().getApprovalUrl();
                    return softCertAuthenticator.reject(longitude, latitude);
                } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {

                    PkcsAuthenticator pkcsAuthenticator = new PkcsAuthenticator(application, account, requestInfo, null);
                    return pkcsAuthenticator.reject(longitude, latitude);

                } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.QR) {

                    QrAuthenticator quickResponseAuth = new QrAuthenticator(application, account, requestInfo);
                    return quickResponseAuth.reject(longitude, latitude);

                } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR) {

                    CrAuthenticator crAuthenticator = new CrAuthenticator(application, account, requestInfo);
                    return crAuthenticator.reject(longitude, latitude);
                } else {
                    return 20023;
                }


            }

            @Override
            public void onPostExecute(Object object) {
                Integer result = (Integer) object;
                if (result == 0) {
                    notificationRepository.removeRequest(requestInfoLiveData.getValue().getRequestId());
                    callback.onSuccess();
                } else {
                    callback.onError(result);
                }
            }
        }.execute();
    }

    public void setSelectedCertificate(TokenCertificate selectedCertificate) {
        this.selectedCertificate = selectedCertificate;
    }

    /**
     * Opens the token session and logs in with the PIN, returning the first non-zero code from
     * either step. It returns 21005 when loading fails, the list is empty or no certificate is
     * usable.
     */
    public void loadCertificates(final String pin, final OperationCallback callback) {
        new BackgroundTask() {
            @Override
            public Object doInBackground() {
                int rc = AudioTokenManager.getInstance().openSession(application);
                if (rc != 0) {
                    return rc;
                }

                rc = AudioTokenManager.getInstance().login(pin);
                if (rc != 0) {
                    return rc;
                }

                if (!AudioTokenManager.getInstance().loadCertificates()) {
                    return 21005;
                }

                ArrayList<TokenCertificate> certificates = AudioTokenManager.getInstance().getCertificates();

                if (certificates.size() <= 0) {
                    return 21005;
                }

                if (!AudioTokenManager.getInstance().hasUsableCertificate()) {
                    return 21005;
                }
                // Posted only after every check passes, so observers never receive a list that
                // failed them.
                certificatesLiveData.postValue(certificates);
                return 0;
            }

            @Override
            public void onPostExecute(Object object) {
                Integer result = (Integer) object;
                if (result == 0) {

                    callback.onSuccess();
                } else {
                    callback.onError(result);
                }
            }
        }.execute();
    }
}
