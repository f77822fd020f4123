/*
 * Gathers device identity values once at construction and uses them to bind accounts to this
 * device. These are the platform id, an OS version string, the hardware serial, a persisted unique
 * id and the stored build serial. authorizeAccount and authorizeOtpAccount pass these values, plus
 * the session's current device authentication, to AccountManager for online binding.
 * createOfflineAccount instead fetches OTP data offline, builds a local account around it, rejects
 * duplicates and adds the account through AccountManager.
 */
package app.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.otp.OtpInfo;
import com.calsanix.quavevia.QuaveviaApplication;

import java.util.UUID;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.account.OfflineOtpProvider;
import app.account.OtpCallback;
import app.callback.ResultCallback;
import util.AppConstants;
import util.ContextUtil;
import auth.AuthState;

public class RegistrationViewModel extends AndroidViewModel {
    private String uuid, osVersion, serialNumber;
    private AuthState session;
    private String platformId;
    private Application application;
    private String buildSerialId;

    public RegistrationViewModel(Application application) {
        super(application);
        this.application = application;
        session = ((QuaveviaApplication) application).getSession();

        this.platformId = ContextUtil.getPlatformId(this.application.getApplicationContext());

        // For example, release "13" gives "Android 13".
        this.osVersion = "Android " + Build.VERSION.RELEASE;

        // From API 26, the serial comes from Build.getSerial, which throws SecurityException when
        // the app lacks permission. In that case an empty string is used instead. Older versions
        // read Build.SERIAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                this.serialNumber = Build.getSerial();
            } catch (SecurityException ex) {
                ex.printStackTrace();
                this.serialNumber = "";
            }

        } else {

            this.serialNumber = Build.SERIAL;
        }

        // PREFERENCE_KEY and PREFERENCE_UNIQUE_ID share one string, as do the two build-serial
        // names. Each string names both a preferences file and the key inside it.
        final String PREFERENCE_KEY = "UUID_UNIQUE_ID";
        final String PREFERENCE_KEY_BUILDSERIAL = "BUILDSERIAL_UNIQUE_ID";
        final String PREFERENCE_UNIQUE_ID = "UUID_UNIQUE_ID";
        final String PREFERENCE_UNIQUE_ID_BUILDSERIAL = "BUILDSERIAL_UNIQUE_ID";

        SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        SharedPreferences sharedPrefs_build = application.getApplicationContext().getSharedPreferences(
                PREFERENCE_KEY_BUILDSERIAL, Context.MODE_PRIVATE);
        uuid = sharedPreferences.getString(PREFERENCE_UNIQUE_ID, null);

        // Stays null when nothing was stored, and is passed to the offline OTP fetch as it is.
        buildSerialId = sharedPrefs_build.getString(PREFERENCE_UNIQUE_ID_BUILDSERIAL, null);

        // The unique id is made once and then reused. It is ANDROID_ID first, or a random UUID
        // when that is null. commit writes it synchronously, so the next construction reads it
        // back instead of generating a new one.
        if (uuid == null) {
            uuid = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFERENCE_UNIQUE_ID, uuid);
            editor.commit();
        }
    }

    /**
     * The device authentication is read from the session when this is called, not when the view
     * model is constructed.
     */
    public void authorizeAccount(String userName, String provisioningCode, String registrationId, OperationCallback
            callback) {
        DeviceAuthentication deviceAuthentication = session.getAuthentication().getDeviceAuthentication();

        AccountManager.getInstance(getApplication()).bindOnline(serialNumber, osVersion, platformId, uuid, deviceAuthentication, userName, provisioningCode, registrationId, callback);
    }

    public LiveData<DeviceInfo> getDeviceInfo() {
        return AccountManager.getInstance(getApplication()).getDeviceInfoLiveData();
    }

    /**
     * Uses the same binding inputs as authorizeAccount, except that a QR code takes the place of
     * the user name and bindWithSession is called.
     */
    public void authorizeOtpAccount(String qrCode, String provisioningCode, String registrationId, OperationCallback
            callback) {
        DeviceAuthentication deviceAuthentication = session.getAuthentication().getDeviceAuthentication();

        AccountManager.getInstance(getApplication()).bindWithSession(serialNumber, osVersion, platformId, uuid, deviceAuthentication, qrCode, provisioningCode, registrationId, callback);
    }

    /**
     * The callback receives ACCOUNT_ALREADY_EXISTS and the existing account's full name for a
     * duplicate. Any other failure arrives with its code and an empty message.
     */
    public void createOfflineAccount(final String userName, String activationCode, String activationPin,
                                     final ResultCallback callback) {
        final DeviceAuthentication deviceAuthentication = session.getAuthentication().getDeviceAuthentication();
        OfflineOtpProvider.getInstance().fetchOfflineOtp(activationCode, activationPin, buildSerialId, deviceAuthentication, new OtpCallback() {
            @Override
            public void onSuccess(final OtpInfo otpInfo) {


                // The user name fills username, display name and first name. The account id and id
                // are two separate calls to randomString(10). The account is marked offline with
                // OTP disabled.
                final AccountInfo accountInfo = new AccountInfo();
                accountInfo.setUsername(userName);
                accountInfo.setDisplayName(userName);
                accountInfo.setAccountId(ContextUtil.randomString(10));
                accountInfo.setFirstName(userName);
                accountInfo.setLastName("");
                accountInfo.setCompanyName("offline");
                accountInfo.setOffline(true);
                accountInfo.setId(ContextUtil.randomString(10));
                accountInfo.setOtpEnabled(false);
                accountInfo.setCompanyCountry("");
                // A duplicate is an existing offline account with the same OTP serial; an online
                // account with that serial does not block creation. For example, a match whose
                // first name is A and last name is B reports "A B", and nothing is added.
                for (Account currentAccount : AccountManager.getInstance(application).getAccountsLiveData().getValue()) {

                    if (currentAccount.getOtpInfo().getOtpSerialNumber().equals(otpInfo.getOtpSerialNumber()) && currentAccount.getAccountInfo().isOffline()) {
                        callback.onError(AppConstants.ACCOUNT_ALREADY_EXISTS, currentAccount.getAccountInfo().getFirstName() + " " + currentAccount.getAccountInfo().getLastName());
                        return;
                    }
                }

                final Account account = new Account(accountInfo, otpInfo);

                AccountManager.getInstance(application).addAccount(account, deviceAuthentication, new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Integer code) {
                        callback.onError(code, "");
                    }
                });
            }

            @Override
            public void onError(Integer code) {
                callback.onError(code, "");
            }
        });
    }
}
