/*
 * Forwards OTP activation and resynchronisation for an account to the AccountManager singleton,
 * adding the device serial. Neither method does any work itself, and results arrive through the
 * caller's OperationCallback.
 */
package app.auth;

import android.app.Application;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceAuthentication;

import app.account.AccountManager;
import app.account.OperationCallback;

public class PinSetupViewModel extends AndroidViewModel {

    private Application application;

    private String serial;

    public PinSetupViewModel(Application application) {
        super(application);
        this.application = application;
        // Read once here, so both calls use the same value for the lifetime of this instance.
        serial = Build.SERIAL;

    }

    public void activateOtp(Account account, DeviceAuthentication deviceAuthentication, OperationCallback callback) {
        AccountManager.getInstance(application).activateOtp(serial, account, deviceAuthentication, callback);

    }

    public void syncOtp(Account account, DeviceAuthentication deviceAuthentication, OperationCallback callback) {
        AccountManager.getInstance(application).syncOtp(serial, account, deviceAuthentication, callback);
    }
}
