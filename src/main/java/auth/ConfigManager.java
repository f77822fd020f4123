/*
 * Builds the app's AuthState at startup and keeps an FCM token, device flags and a set of pending
 * account deletions in private shared preferences. loadConfiguration first fills the Configuration
 * singleton with default URLs, server public keys and a timeout from resources. Then, only when
 * the config file exists in the files directory, it replaces the NONE settings with ones built
 * from the stored device authentication. The connection key store is fetched and set on
 * Configuration in a finally block, so this happens whether loading succeeds or throws. Writes use
 * commit, which blocks until the value is stored.
 */
package auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.FileSystem;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.crypto.NativeFunc;
import com.calsanix.centagatecloud.R;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.AppLog;
import util.ContextUtil;
import exception.AuthException;

public class ConfigManager {
    private final Context context;
    SharedPreferences preferences;
    /**
     * Each write method starts by taking a fresh editor, so no pending edit carries over from one
     * call to the next.
     */
    SharedPreferences.Editor editor;

    public ConfigManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("quavevia_pref",Context.MODE_PRIVATE);
    }

    /**
     * Reads the account file with the stored build-serial id when one exists, and otherwise with
     * the overload that takes no id. It wraps the file's device authentication in new AuthSettings
     * and disables the state. Any exception, such as a failed read or a null entity, is printed
     * and turns the result into null, so loadConfiguration can then return null.
     */
    private AuthState loadAccount(AuthState authState) throws AuthException {
        FileSystem fileSystem = new FileSystem();
        try {
            String serialId =context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID",Context.MODE_PRIVATE).
                    getString("BUILDSERIAL_UNIQUE_ID", null);
            CompleteEntity completeEntity = null;
            if(serialId !=null){
                completeEntity = fileSystem.getAccountsFromFile(
                    "Quavevia.cfg",serialId, context);
            }else {
                completeEntity = fileSystem.getAccountsFromFile(
                        "Quavevia.cfg",context);
            }
            AuthSettings authSettings = new AuthSettings(completeEntity.getDeviceAuthentication());

            authState.setAuthentication(authSettings);
            authState.setEnabled(false);
            return authState;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string, not null, when no token has been saved.
     */
    public String getFcmToken(){
        return  this.preferences.getString("FCM_TOKEN","");
    }

    public void setFcmToken(String fcmToken){
        this.editor = this.preferences.edit();
        this.editor.putString("FCM_TOKEN", fcmToken);
        this.editor.commit();

    }

    /**
     * Writes the same key as setFcmToken, so the two calls have the same effect.
     */
    public void saveFcmToken(String token){
        this.editor = this.preferences.edit();
        this.editor.putString("FCM_TOKEN", token);
        this.editor.commit();
    }

    /**
     * Defaults to false while the key has never been written.
     */
    public boolean isBlockedDevice(){
       return this.preferences.getBoolean("is_Blocked_Device",false);
    }

    public boolean isDestroyedDevice(){
        return this.preferences.getBoolean("is_Destroyed_Device",false);
    }

    public void setDestroyedDevice(boolean value){
        this.editor = this.preferences.edit();
        this.editor.putBoolean("is_Destroyed_Device",value);
        this.editor.commit();
    }

    /**
     * A missing set is treated as empty, so the first call creates the set with one id.
     */
    public void addPendingDeletedAccount(String accountId){
        this.editor = this.preferences.edit();
        Set<String> alreadyInserted = this.preferences.getStringSet("HAVE_PENDING_DELETED_ACCOUNT",null);
        // The stored set is copied before adding, so the set returned by getStringSet is never
        // modified. Duplicate ids collapse.
        Set<String> values = new HashSet<String>();
        if(alreadyInserted != null){
            values.addAll(alreadyInserted);
        }

        values.add(accountId);
        this.editor.putStringSet("HAVE_PENDING_DELETED_ACCOUNT",values);
        this.editor.commit();
    }

    public void deleteConfigFile() {
        // Existence is checked, and the file deleted, under the app files directory.
        if(ContextUtil.fileExists(context.getFilesDir().getPath() + "/Quavevia.cfg", false)){
            new FileSystem().deleteAccountFile(context.getFilesDir().getPath() + "/Quavevia.cfg");
        }
    }

    /**
     * Throws when context is null. Otherwise it loads the default service URLs, server public keys
     * and connection timeout from resources into the Configuration singleton, and returns a state
     * with NONE settings and enabled still true.
     */
    private AuthState createDefaultConfiguration() throws AuthException {
        AuthState authState = new AuthState();
        if (context == null) {
            throw  new AuthException("Context cannot be null");
        }else{
            Configuration.getInstance().
                    setWebServiceUrl(context.getResources().getString(R.string.default_web_service_url));
            Configuration.getInstance().
                    setApprovalUrl(context.getResources().getString(R.string.default_soft_cert_url));
            Configuration.getInstance().
                    setAuthenticationUrl(context.getResources().getString(R.string.default_auth_url));
            Configuration.getInstance().
                    setServerSignPublicKey(context.getResources().getString(R.string.default_server_verify_public_key));
            Configuration.getInstance().
                    setServerEncPublicKey(context.getResources().getString(R.string.default_server_enc_public_key));
            Configuration.getInstance().
                    setTimeout(context.getResources().getInteger(R.integer.default_server_connection_timeout));

            AuthSettings authSettings = new AuthSettings();
            authState.setAuthentication(authSettings);
        }
        return  authState;
    }

    public AuthState loadConfiguration() throws AuthException {
        AuthState authState = null;
        try{
            if (context == null) {
                throw new AuthException("Context cannot be null");
            }
            if(!ContextUtil.fileExists(context.getFilesDir().getPath() + "/Quavevia.cfg", false)){
                AppLog.log(Logger.WARNING, ConfigManager.class, "Config file doesn't exist");
                authState = createDefaultConfiguration();
            }else{
                // Defaults are applied in both branches. loadAccount then replaces only the
                // authentication on the same AuthState, keeps the defaults already set on
                // Configuration, and may return null.
                authState = createDefaultConfiguration();
                authState = loadAccount(authState);
            }
        }catch (AuthException ex){
            // Any AuthException raised above, including the null-context one, is rethrown with the
            // single message "Invalid config file".
            throw  new AuthException("Invalid config file");
        }finally {
           // Runs after either branch, and also while an exception is propagating.
           initConnectionKeyStore();
        }

        return authState;
    }

    /**
     * Returns null rather than an empty list when nothing is pending. The list order is not
     * defined, because it comes from a set.
     */
    public List<String> getPendingDeletedAccounts(){
       Set<String> pending = this.preferences.getStringSet("HAVE_PENDING_DELETED_ACCOUNT",null);
       return pending == null ? null : new ArrayList<>(pending);
    }

    public void clearPendingDeletedAccounts(){
        this.editor = this.preferences.edit();
        // Putting a null set removes the key, so getPendingDeletedAccounts returns null
        // afterwards.
        this.editor.putStringSet("HAVE_PENDING_DELETED_ACCOUNT",null);
        this.editor.commit();
    }

    /**
     * A failure is printed and ignored, and the key store on Configuration is left unchanged.
     */
    private void initConnectionKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = NativeFunc.getInstance().fetchKeyStore();
            Configuration.getInstance().setConnectionKeyStore(keyStore);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
