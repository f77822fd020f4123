/*
 * Keeps the device's accounts and device info in memory and loads both from the configuration file
 * once, when an instance is built. Each change edits the in-memory list first and then saves it,
 * sometimes before and sometimes after publishing it. Binding, OTP activation and OTP sync call
 * the services inside a BackgroundTask. They reduce the outcome to an integer code, where 1 means
 * success, and onPostExecute hands that code to an OperationCallback. When a serial id is stored
 * in SharedPreferences, the file calls and most service calls use the overload that takes it.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import util.AppConstants;
import app.task.BackgroundTask;
import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountService;
import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.BindInfo;
import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.DeviceService;
import com.quavevia.module.device.FileSystem;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.otp.OtpService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the device's account list and device info and mirrors both in LiveData. Both are stored
 * together in "Quavevia.cfg", and every save rewrites the whole list.
 */
public class AccountManager {

    /**
     * Shared instance handed out by getInstance; the public constructor can still build others,
     * which share the static services below.
     */
    private static AccountManager instance;

    /**
     * The services are static, so all instances share them; each is created only when still null,
     * at the first construction.
     */
    private static AccountService accountService;
    private static OtpService otpService;
    private static DeviceService deviceService;
    private static FileSystem fileSystem;
    /**
     * Passed to every file call; getInstance may swap it for the caller's context.
     */
    private Context context;

    /**
     * Read once in the constructor and null when no serial has been stored; it decides which
     * overload each file and service call uses.
     */
    private String serialId;

    /**
     * Observers receive the accounts list object itself, so later in-place edits such as add,
     * remove or clear also change the list they already hold.
     */
    private MutableLiveData<List<Account>> accountsLiveData = new MutableLiveData<>();
    private MutableLiveData<DeviceInfo> deviceInfoLiveData = new MutableLiveData<>();

    /**
     * Never null after construction, because a missing list or a failed load both leave an empty
     * ArrayList.
     */
    private List<Account> accounts;
    private DeviceInfo deviceInfo;

    public AccountManager(Context context) {
        if (accountService == null) {
            accountService = new AccountService();
        }
        if (deviceService == null) {
            deviceService = new DeviceService();
        }
        if (fileSystem == null) {
            fileSystem = new FileSystem();
        }

        if (otpService == null) {
            otpService = new OtpService();
        }

        this.context = context;

        // The preferences file and the key share the same name; a missing key leaves serialId
        // null.
        SharedPreferences prefs = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        serialId = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);

        // The load runs on the calling thread, and the whole entity is read in one call.
        try {
            CompleteEntity fetchCompleteEntity;
            if (serialId != null) {
                fetchCompleteEntity = fileSystem.getAccountsFromFile("Quavevia.cfg", serialId, context);
            } else {
                fetchCompleteEntity = fileSystem.getAccountsFromFile("Quavevia.cfg", context);
            }

            // A file without accounts or without device info still gives usable empty defaults for
            // each part separately.
            if (fetchCompleteEntity.getAccounts() != null) {
                this.accounts = fetchCompleteEntity.getAccounts();
            } else {
                accounts = new ArrayList<>();
            }
            if (fetchCompleteEntity.getDeviceInfo() != null) {
                this.deviceInfo = fetchCompleteEntity.getDeviceInfo();
            } else {
                deviceInfo = new DeviceInfo();
            }


            // postValue hands the values to the main thread later, so until then getValue on
            // either LiveData returns null while the fields already hold the loaded data.
            accountsLiveData.postValue(accounts);
            deviceInfoLiveData.postValue(deviceInfo);
        } catch (Exception e1) {
            accounts = new ArrayList<>();
            deviceInfo= new DeviceInfo();
            accountsLiveData.postValue(accounts);
            deviceInfoLiveData.postValue(deviceInfo);
        }
    }


    /**
     * The first call builds the instance and loads the file; later calls reuse it and do not
     * reload.
     */
    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        // The held context is replaced by the caller's only when one is already held; the
        // constructor always sets it, so in practice each call installs the newest context.
        if ((instance.context != null)) {
            instance.context = null;
            instance.context = context;
        }

        return instance;
    }

    /**
     * Only the service call runs in the background; the callback runs from onPostExecute.
     */
    public void activateOtp(String serial, Account account, DeviceAuthentication deviceAuthentication, OperationCallback callback){
        new BackgroundTask() {

            @Override
            public Object doInBackground() {
                Integer messageId;

                try {
                    boolean activate;

                    // The caller's serial is used only when no serial is stored; otherwise it is
                    // ignored.
                    if (serialId != null) {
                        activate = otpService.activateOtp(serialId, true, account.getAccountInfo(), account.getOtpInfo(), deviceAuthentication);
                    } else {
                        activate = otpService.activateOtp(serial, account.getAccountInfo(), account.getOtpInfo(), deviceAuthentication);
                    }

                    // A false result from the service maps to 20021 rather than to an exception
                    // code.
                    if (activate) {
                        messageId = 1;
                    } else {
                        messageId = 20021;
                    }
                } catch (QuaveviaException e) {
                    e.printStackTrace();
                    messageId = e.getErrorCode();
                }

                return messageId;
            }

            @Override
            public void onPostExecute(Object result) {
                Integer messageId = (Integer) result;
                // Code 1 calls onSuccess; 20044 and every other code reach onError with the same
                // value.
                switch (messageId) {
                    case 1:
                        callback.onSuccess();
                        break;
                    case 20044:
                        callback.onError(20044);
                        break;
                    default:
                        callback.onError(messageId);
                        break;
                }
            }
        }.execute();

    }

    /**
     * Runs entirely on the calling thread and does not check for duplicates, so adding the same
     * username twice gives two entries.
     */
    public void addAccount(Account account, DeviceAuthentication authentication, OperationCallback operationCallback) {
        // The account is added and published before the save, so if saving fails it stays in
        // memory and on screen while the callback gets 20020.
        accounts.add(account);
        accountsLiveData.postValue(accounts);
        try {
            if (serialId != null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", serialId, context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", context);
            }
            operationCallback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            operationCallback.onError(20020);
        }
    }

    /**
     * Provisions a session from the user name and code, binds the device, and confirms the binding
     * with the server. Only then is the account stored locally and saved.
     */
    public void bindOnline(String phoneId, String osVersion, String platformId, String uuid, DeviceAuthentication deviceAuthentication, String userName, String provisioningCode, String registrationId, OperationCallback operationCallback) {
        new BackgroundTask() {

            @Override
            public Object doInBackground() {
                Integer messageId = 1;
                BindInfo bindInfo;

                try {
                    boolean updateBindCompleteStatus = false;
                    // A null session maps to 1005; exceptions from this or any later service call
                    // map to their own error code in the outer catch.
                    SessionInfo sessionInfo = accountService.onlineProvisioning(userName, provisioningCode);
                    if (sessionInfo == null) {
                        messageId = 1005;
                    } else {
                        String registrationIdPlain;
                        // Read from a background thread, so this is null until the main thread has
                        // applied the constructor's post; in that case the supplied registration
                        // id is used and null device info is passed to bindComplete.
                        DeviceInfo deviceInfoObject = deviceInfoLiveData.getValue();

                        // A device without a registration id binds with the supplied registration id
                        // instead.
                        if (deviceInfoObject == null || (deviceInfoObject.getRegistrationId()) == null || ((deviceInfoObject.getRegistrationId()).isEmpty())) {
                            registrationIdPlain = registrationId;
                        } else {
                            registrationIdPlain = deviceInfoObject.getRegistrationId();

                            // A stored registration id without both cipher keys stops the bind
                            // with 3003 before any bind call is made.
                            if (deviceInfoObject.getCipherEncKey().isEmpty() || deviceInfoObject.getCipherSignKey().isEmpty()) {
                                messageId = 3003;
                                return messageId;
                            }
                        }


                        if (serialId != null) {
                            bindInfo = accountService.bindComplete(sessionInfo, registrationIdPlain, uuid, osVersion, platformId, serialId, true, deviceInfoObject, deviceAuthentication);
                        } else {
                            bindInfo = accountService.bindComplete(sessionInfo, registrationIdPlain, uuid, osVersion, platformId, phoneId, deviceInfoObject, deviceAuthentication);
                        }
                        // The account and device info come only from bindInfo; the remaining steps
                        // run only when it is not null.
                        if (bindInfo != null) {

                            if (serialId != null) {
                                // The complete status update is tried first; when it returns
                                // false, the plain bind status update serves as a fallback, and
                                // only when both return false does the bind end with 3003.
                                updateBindCompleteStatus = accountService.updateBindCompleteStatus(sessionInfo, serialId, true, bindInfo.getAccount().getAccountInfo(), bindInfo.getAccount().getOtpInfo(), deviceAuthentication);
                            } else {
                                updateBindCompleteStatus = accountService.updateBindCompleteStatus(sessionInfo, phoneId, bindInfo.getAccount().getAccountInfo(), bindInfo.getAccount().getOtpInfo(), deviceAuthentication);
                            }
                            if (!updateBindCompleteStatus) {

                                if (serialId != null) {
                                    updateBindCompleteStatus = accountService.updateBindStatus(serialId, sessionInfo, bindInfo.getAccount().getAccountInfo(), deviceAuthentication);
                                } else {
                                    updateBindCompleteStatus = accountService.updateBindStatus(sessionInfo, bindInfo.getAccount().getAccountInfo(), deviceAuthentication);
                                }
                            }
                            if (!updateBindCompleteStatus) {
                                messageId = 3003;
                            } else {
                                // Adds the account to the list or replaces the one with the same
                                // username, so a repeated bind does not duplicate it.
                                addOrReplaceAccount(AccountManager.this,bindInfo.getAccount());

                                // Failures while publishing or saving are reported as a generic bind error
                                try {
                                    // The saved device info (with any new device keys) becomes
                                    // the one later saves write.
                                    deviceInfo = bindInfo.getDeviceInfo();
                                    deviceInfoLiveData.postValue(bindInfo.getDeviceInfo());
                                    accountsLiveData.postValue(accounts);

                                    if (serialId != null) {
                                        // The device info from bindInfo, not the held one, is
                                        // written alongside the updated list.
                                        fileSystem.saveAccountsToFile(accounts, bindInfo.getDeviceInfo(), Configuration.getInstance(), deviceAuthentication, "Quavevia.cfg", serialId, context);
                                    } else {
                                        fileSystem.saveAccountsToFile(accounts, bindInfo.getDeviceInfo(), Configuration.getInstance(), deviceAuthentication, "Quavevia.cfg", context);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    messageId = 20001;
                                }
                            }
                        }
                    }

                } catch (QuaveviaException e) {
                    messageId = e.getErrorCode();
                }

                return messageId;
            }

            @Override
            public void onPostExecute(Object result) {
                Integer messageId = (Integer) result;
                // Any code other than 1, including 3003, 20001 and service error codes, goes to
                // onError.
                if (messageId == 1) {
                    operationCallback.onSuccess();
                } else {
                    operationCallback.onError(messageId);
                }
            }
        }.execute();
    }

    /**
     * Works like bindOnline, with these differences. The session comes from getSessionInfo, and a
     * null session gives 20040. The cipher keys of the existing device info are overwritten rather
     * than checked. Any non-Quavevia exception also maps to a code.
     */
    public void bindWithSession(String phoneId, String osVersion, String platformId, String uuid, DeviceAuthentication deviceAuthentication, String qrCode, String provisioningCode, String registrationId, OperationCallback operationCallback) {
        new BackgroundTask() {

            @Override
            public Object doInBackground() {
                Integer messageId = 1;
                BindInfo bindInfo;

                try {
                    boolean updateBindCompleteStatus = false;

                    String registrationIdPlain;
                    // Until the main thread applies the constructor's post, the LiveData is empty
                    // and the field holds the loaded device info.
                    DeviceInfo deviceInfoObject = deviceInfoLiveData.getValue() != null ? deviceInfoLiveData.getValue() : deviceInfo;

                    SessionInfo sessionInfo = accountService.getSessionInfo(qrCode, provisioningCode);
                    if (sessionInfo == null) {
                        messageId = 20040;
                    } else {

                        if (deviceInfoObject == null || (deviceInfoObject.getRegistrationId()) == null || ((deviceInfoObject.getRegistrationId()).isEmpty())) {
                            registrationIdPlain = registrationId;
                        } else {
                            registrationIdPlain = deviceInfoObject.getRegistrationId();
                        }
                        // The chosen id, either the stored one or the supplied one, is written back
                        // into the held device info before binding.
                        deviceInfoObject.setRegistrationId(registrationIdPlain);

                        if (serialId != null) {
                            bindInfo = accountService.bindComplete(sessionInfo, registrationIdPlain, uuid, osVersion, platformId, serialId, true, deviceInfoObject, deviceAuthentication);
                        } else {
                            bindInfo = accountService.bindComplete(sessionInfo, registrationIdPlain, uuid, osVersion, platformId, phoneId, deviceInfoObject, deviceAuthentication);
                        }
                        if (bindInfo != null) {
                            if (serialId != null) {
                                updateBindCompleteStatus = accountService.updateBindCompleteStatus(sessionInfo, serialId, true, bindInfo.getAccount().getAccountInfo(), bindInfo.getAccount().getOtpInfo(), deviceAuthentication);
                            } else {
                                updateBindCompleteStatus = accountService.updateBindCompleteStatus(sessionInfo, phoneId, bindInfo.getAccount().getAccountInfo(), bindInfo.getAccount().getOtpInfo(), deviceAuthentication);
                            }
                            if (!updateBindCompleteStatus) {

                                if (serialId != null) {
                                    updateBindCompleteStatus = accountService.updateBindStatus(serialId, sessionInfo, bindInfo.getAccount().getAccountInfo(), deviceAuthentication);
                                } else {
                                    updateBindCompleteStatus = accountService.updateBindStatus(sessionInfo, bindInfo.getAccount().getAccountInfo(), deviceAuthentication);
                                }
                            }
                            if (!updateBindCompleteStatus) {
                                messageId = 3003;
                            } else {
                                addOrReplaceAccount(AccountManager.this,bindInfo.getAccount());

                                // Later saves outside this method write the deviceInfo field,
                                // which this method does not reassign; the new keys reach it only
                                // if the field and deviceInfoObject are the same object.
                                deviceInfoObject.setCipherEncKey(bindInfo.getDeviceInfo().getCipherEncKey());
                                deviceInfoObject.setCipherSignKey(bindInfo.getDeviceInfo().getCipherSignKey());

                                // Failures while saving or publishing are reported as a generic bind error
                                try {
                                    if (serialId != null) {
                                        // Unlike bindOnline, the file is saved before the LiveData
                                        // values are posted, so a failed save leaves observers
                                        // without the new data.
                                        fileSystem.saveAccountsToFile(accounts, bindInfo.getDeviceInfo(), Configuration.getInstance(), deviceAuthentication, "Quavevia.cfg", serialId, context);
                                    } else {
                                        fileSystem.saveAccountsToFile(accounts, bindInfo.getDeviceInfo(), Configuration.getInstance(), deviceAuthentication, "Quavevia.cfg", context);
                                    }

                                    accountsLiveData.postValue(accounts);
                                    deviceInfoLiveData.postValue(deviceInfoObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    messageId = 20001;
                                }
                            }
                        }
                    }

                } catch (QuaveviaException e) {
                    messageId = e.getErrorCode();
                } catch (Exception e) {
                    if (e instanceof CryptoException) {
                        messageId = 20040;
                    } else {
                        messageId = 3003;
                    }
                }

                return messageId;
            }

            @Override
            public void onPostExecute(Object result) {
                Integer messageId = (Integer) result;
                if (messageId == 1) {
                    operationCallback.onSuccess();
                } else {
                    operationCallback.onError(messageId);
                }
            }
        }.execute();
    }

    /**
     * Matches on the account username. Each matching entry is replaced in place, and the account
     * is appended when none matches. For example, with [alice, bob], a new alice replaces index 0,
     * while carol is added as a third entry. It neither saves nor publishes; callers do both.
     */
    static void addOrReplaceAccount(AccountManager instance,Account account) {
        Boolean accountExist = false;

        Integer index = 0;
        // set does not change the list size, so the scan keeps going and replaces every entry with
        // this username, not only the first.
        for (Account accountItem : instance.accounts) {
            if ((account.getAccountInfo().getUsername()).equals(accountItem.getAccountInfo().getUsername())) {
                instance.accounts.set(index, account);
                accountExist = true;
            }
            index++;
        }

        if (!accountExist) {
            instance.accounts.add(account);
        }
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException from List.remove before the try,
     * so nothing is saved.
     */
    public void removeAccountAt(int position, DeviceAuthentication authentication) {
        accounts.remove(position);
        try {
            if (serialId != null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", serialId, context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", context);
            }
            // Publishing follows a successful save, so after a failed save the list is already
            // changed in memory while the LiveData still holds the old state. The caller gets no
            // error signal.
            accountsLiveData.postValue(accounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first account with this id is removed; setting i to the size ends the loop. The
     * file is rewritten even when nothing matched. The scan reads the accounts field it removes
     * from, which is set before the LiveData receives its posted value.
     */
    public void removeAccountById(String accountId, DeviceAuthentication authentication) {
        int i;
        for (i = 0; i < accounts.size(); i++) {
            // For ids [a, b, a] and accountId a, index 0 is removed, the list becomes [b, a], and
            // i becomes 2; after i++ the loop ends, so the second a remains.
            if (accounts.get(i).getAccountInfo().getAccountId().equals(accountId)) {
                accounts.remove(i);
                i = accounts.size();
            }
        }
        try {
            if (serialId != null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", serialId, context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", context);
            }
            accountsLiveData.postValue(accounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses setValue, so it must be called on the main thread; observers see the cleared state
     * immediately.
     */
    public void clearAccounts(DeviceAuthentication deviceAuthentication, OperationCallback operationCallback) {

        try {
            // With no authentication or the NONE type, the file is not rewritten, so only memory
            // is cleared and the old contents are still on disk for the next construction.
            if (!((deviceAuthentication == null) || (deviceAuthentication.getAuthenticationType() == AuthenticationType.NONE))) {
                if (serialId != null) {
                    fileSystem.saveAccountsToFile(new ArrayList<Account>(), new DeviceInfo(), Configuration.getInstance(), deviceAuthentication, "Quavevia.cfg", serialId, context);
                } else {
                    fileSystem.saveAccountsToFile(new ArrayList<Account>(), new DeviceInfo(), Configuration.getInstance(), deviceAuthentication, "Quavevia.cfg", context);
                }
            }
            // Clears the same list object observers already hold, before it is set again.
            accounts.clear();
            accountsLiveData.setValue(accounts);
            deviceInfo = new DeviceInfo();
            deviceInfoLiveData.setValue(deviceInfo);
            operationCallback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            operationCallback.onError(AppConstants.ERROR_CODE_KEY);
        }
    }

    /**
     * The loop does not stop at a match, so with duplicate ids the last match is returned; it
     * returns null when none matches.
     */
    public Account findAccount(String accountId) {
        Account account = null;
        for (Account accountLoop : accounts) {
            if (accountLoop.getAccountInfo().getAccountId().equals(accountId)) {
                account = accountLoop;
            }
        }
        return account;
    }

    public MutableLiveData<List<Account>> getAccountsLiveData() {
        return accountsLiveData;
    }

    public MutableLiveData<DeviceInfo> getDeviceInfoLiveData() {
        return deviceInfoLiveData;
    }


    /**
     * Saves the current fields as they stand, for example after setRegistrationId, and then
     * republishes only the device info; the list is not republished.
     */
    public void persistAccounts(DeviceAuthentication authentication, OperationCallback callback) {
        try {
            if (serialId != null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", serialId, context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication, "Quavevia.cfg", context);
            }
            // setValue ties this call to the main thread, unlike the background methods, which use
            // postValue.
            deviceInfoLiveData.setValue(deviceInfo);
            callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed save reports 1002; the in-memory state is left as it was.
            callback.onError(1002);
        }
    }

    /**
     * Changes memory only; it reaches the file on the next save, and observers are not notified
     * until persistAccounts republishes the device info.
     */
    public void setRegistrationId(String registrationId) {
        deviceInfo.setRegistrationId(registrationId);
    }

    /**
     * Follows the same pattern as activateOtp, but passes the whole account to the service.
     */
    public void syncOtp(String serial, Account account, DeviceAuthentication deviceAuthentication, OperationCallback callback) {
        new BackgroundTask() {

            @Override
            public Object doInBackground() {
                Integer message;

                try {
                    boolean sync;


                    if (serialId != null) {
                        sync = otpService.syncOtp(serialId, true, account, deviceAuthentication);
                    } else {
                        sync = otpService.syncOtp(serial, account, deviceAuthentication);
                    }

                    // A false result from the service maps to 20044, which onPostExecute forwards
                    // like any other error code.
                    if (sync) {
                        message = 1;
                    } else {
                        message = 20044;
                    }

                } catch (QuaveviaException e) {
                    e.printStackTrace();
                    message = e.getErrorCode();
                }
                return message;
            }

            @Override
            public void onPostExecute(Object result) {
                Integer messageId = (Integer) result;
                switch (messageId) {
                    case 1:
                        callback.onSuccess();
                        break;
                    case 20044:
                        callback.onError(20044);
                        break;
                    default:
                        callback.onError(messageId);
                        break;
                }
            }
        }.execute();

    }

}
