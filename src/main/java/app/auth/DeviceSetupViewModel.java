/*
 * Sets or changes how the device is unlocked and re-keys stored data to match. Each flow ends by
 * calling persistAccounts on the AccountManager singleton with the new authentication. Only when
 * that succeeds is the authentication stored in the session through AuthSettings and the caller
 * notified. updateKeys first moves the device info and each account from the old authentication to
 * the new one. A build-serial value read from shared preferences, when present, is passed as an
 * extra argument to the key and PIN operations.
 */
package app.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;

import com.quavevia.module.account.Account;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.FileSystem;
import com.quavevia.module.device.KeyOperation;
import com.quavevia.module.device.PinAuthentication;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;

import java.util.ArrayList;
import java.util.List;

import app.account.AccountManager;
import app.account.OperationCallback;
import auth.AuthSettings;
import auth.AuthState;

public class DeviceSetupViewModel extends AndroidViewModel {
    /**
     * The field is static, so each new view model replaces the single instance shared by all of
     * them.
     */
    private static KeyOperation keyOperation;
    private AuthState session;
    private String buildSerial;
    private Application application;

    public DeviceSetupViewModel(Application application) {
        super(application);

        new FileSystem();
        keyOperation = new KeyOperation();
        this.application = application;
        session = ((QuaveviaApplication) application).getSession();

        // The preferences file and the key inside it use the same string. RegistrationViewModel
        // and RequestViewModel read this value the same way.
        final String PREFERENCE_KEY_BUILDSERIAL = "BUILDSERIAL_UNIQUE_ID";
        final String PREFERENCE_UNIQUE_ID_BUILDSERIAL = "BUILDSERIAL_UNIQUE_ID";

        SharedPreferences sharedPrefs_build = this.application.getApplicationContext().getSharedPreferences(
                PREFERENCE_KEY_BUILDSERIAL, Context.MODE_PRIVATE);

        // Stays null when nothing was ever stored, which selects the overloads that take no
        // serial.
        buildSerial = sharedPrefs_build.getString(PREFERENCE_UNIQUE_ID_BUILDSERIAL, null);
    }

    /**
     * Does nothing, and never calls the callback, when there is no current authentication or its
     * key info is empty.
     */
    public void updateKeys(final DeviceAuthentication deviceAuthentication, OperationCallback callback) {

        // old authentication
        DeviceAuthentication existingAuthentication = session.getAuthentication().getDeviceAuthentication();

        // update device info
        List<Account> accounts = AccountManager.getInstance(getApplication()).getAccountsLiveData().getValue();

        DeviceInfo deviceInfo = AccountManager.getInstance(getApplication()).getDeviceInfoLiveData().getValue();

        if (existingAuthentication != null && !existingAuthentication.getKeyInfo().equals("")) {
            try {
                boolean hasChanges = true;
                // Both cipher keys must be non-empty for the device info to be re-keyed. If either
                // is null or empty, the device info LiveData is set to null instead.
                if (deviceInfo.getCipherSignKey() == null || deviceInfo.getCipherSignKey().equals("") ||
                        deviceInfo.getCipherEncKey() == null || deviceInfo.getCipherEncKey().equals("")) {
                    hasChanges = false;
                }

                if (!hasChanges) {
                    AccountManager.getInstance(getApplication()).getDeviceInfoLiveData().setValue(null);
                } else {
                    if (buildSerial != null) {
                        deviceInfo = keyOperation.updateDeviceKey(buildSerial, existingAuthentication, deviceAuthentication, deviceInfo);
                    } else {
                        deviceInfo = keyOperation.updateDeviceKey(existingAuthentication, deviceAuthentication, deviceInfo);
                    }
                    AccountManager.getInstance(getApplication()).getDeviceInfoLiveData().setValue(deviceInfo);
                }

                // Accounts are re-keyed in their original order into a new list that replaces the
                // LiveData value. An empty list skips this step and leaves the LiveData unchanged.
                if (accounts.size() > 0) {

                    List<Account> updatedAccounts = new ArrayList<>();
                    for (Account account : accounts) {
                        Account updatedAccount;
                        if (buildSerial != null) {
                            updatedAccount = keyOperation.updateAccountKey(buildSerial, existingAuthentication, deviceAuthentication, account);
                        } else {
                            updatedAccount = keyOperation.updateAccountKey(existingAuthentication, deviceAuthentication, account);
                        }
                        if (updatedAccount == null) {
                            //accounts are problematic
                            ((AuthenticationDeviceActivity) callback).onError(1002);
                        }
                        updatedAccounts.add(updatedAccount);
                    }
                    AccountManager.getInstance(getApplication()).getAccountsLiveData().setValue(updatedAccounts);
                }

                // The session switches to the new authentication only after persistence succeeds,
                // so a failed write leaves the old one in place. Any failure code from
                // persistAccounts reaches the caller as 1002.
                AccountManager.getInstance(getApplication()).persistAccounts(deviceAuthentication, new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        session.setAuthentication(new AuthSettings(deviceAuthentication));
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Integer code) {
                        callback.onError(1002);
                    }

                });
            } catch (Exception ex) {
                // Any exception thrown by the steps above ends here with code 1002. Values already
                // set on the device info or account LiveData stay as they are.
                ex.printStackTrace();

                ((AuthenticationDeviceActivity) callback).onError(1002);
            }

        }
    }

    /**
     * Runs the same persist-then-store sequence that ends updateKeys, without re-keying anything
     * first.
     */
    public void registerDevice(final DeviceAuthentication deviceAuthentication, OperationCallback callback) {

        AccountManager.getInstance(getApplication()).persistAccounts(deviceAuthentication, new OperationCallback() {
            @Override
            public void onSuccess() {
                session.setAuthentication(new AuthSettings(deviceAuthentication));
                callback.onSuccess();
            }

            @Override
            public void onError(Integer code) {
                callback.onError(1002);
            }

        });
    }

    /**
     * The three URLs are written to the Configuration singleton first. All accounts are then
     * cleared under the current device authentication, and the caller's callback goes straight to
     * clearAccounts.
     */
    public void setServerUrlsAndPair(String webApi, String approval, String auth, OperationCallback callback) {

        Configuration.getInstance().setWebServiceUrl(webApi);
        Configuration.getInstance().setApprovalUrl(approval);
        Configuration.getInstance().setAuthenticationUrl(auth);

        DeviceAuthentication deviceAuthentication = session.getAuthentication().getDeviceAuthentication();
        AccountManager.getInstance(getApplication()).clearAccounts(deviceAuthentication, callback);
    }

    /**
     * Builds a new PIN authentication with both remaining tries and try limit set to
     * DEFAULT_LIMIT. It persists the accounts under it and only then makes it the session's
     * authentication.
     */
    public void setPin(String pin, final OperationCallback callback) {
        final PinAuthentication pinAuthentication = new PinAuthentication();
        // The serial-aware overload is used whenever the preference value exists, the same choice
        // updateKeys makes.
        if (buildSerial != null) {
            pinAuthentication.setPin(pin, buildSerial);
        } else {
            pinAuthentication.setPin(pin);
        }
        pinAuthentication.setRemainingTry(DeviceAuthentication.DEFAULT_LIMIT);
        pinAuthentication.setTryLimit(DeviceAuthentication.DEFAULT_LIMIT);

        AccountManager.getInstance(getApplication()).persistAccounts(pinAuthentication, new OperationCallback() {
            @Override
            public void onSuccess() {
                session.setAuthentication(new AuthSettings(pinAuthentication));
                callback.onSuccess();
            }

            @Override
            public void onError(Integer code) {
                callback.onError(1002);
            }

        });
    }
}
