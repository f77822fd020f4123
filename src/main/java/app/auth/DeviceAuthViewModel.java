/*
 * Exposes the device authentication stored in the app-wide session to the UI, and reports whether
 * one is set. getAuthentication re-reads the session on each call and writes the result into one
 * shared LiveData. removeAccount reads that LiveData to supply the authentication when it deletes
 * an account.
 */
package app.auth;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.QuaveviaApplication;

import app.account.AccountManager;
import auth.AuthState;

public class DeviceAuthViewModel extends AndroidViewModel {
    private AuthState session;
    private MutableLiveData<DeviceAuthentication> authenticationLiveData = new MutableLiveData<>();

    public DeviceAuthViewModel(Application application) {
        super(application);
        session = ((QuaveviaApplication) application).getSession();
    }

    public void removeAccount(String accountId) {
        // Going through getAuthentication refreshes the shared LiveData from the session first.
        // Its value, which may be null, is then passed to removeAccountById.
        AccountManager.getInstance(getApplication()).removeAccountById(accountId, getAuthentication().getValue());
    }

    /**
     * Every call overwrites the same LiveData instance. Any exception while reading the session,
     * including a null settings object, stores null instead of propagating.
     */
    public LiveData<DeviceAuthentication> getAuthentication() {
        try {

            DeviceAuthentication authentication = session.getAuthentication().getDeviceAuthentication();
            authenticationLiveData.setValue(authentication);
        } catch (Exception e) {
            authenticationLiveData.setValue(null);
        }

        return authenticationLiveData;
    }

    /**
     * Returns true only when an authentication exists and its type is not NONE. Unlike
     * getAuthentication, this method does not catch exceptions from the session.
     */
    public Boolean hasAuthentication() {
        DeviceAuthentication authentication = session.getAuthentication().getDeviceAuthentication();
        if (authentication != null) {
            if (authentication.getAuthenticationType() != AuthenticationType.NONE) {
                return true;
            }
        }
        return false;
    }
}
