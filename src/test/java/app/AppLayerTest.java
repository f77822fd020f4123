/*
 * Runs the app layer's jobs under Robolectric against a local AuthServer. Each test sets a device
 * PIN through the view models, adds offline or server-bound accounts, and checks OTPs, requests or
 * stored state. Many checks come after restart(), which drops the AccountManager singleton and
 * reloads the session. All callbacks write one shared slot that await() polls while idling the
 * main looper, so each asynchronous call must be awaited before the next one starts.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calsanix.quavevia.QuaveviaApplication;
import com.quavevia.module.account.Account;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.otp.OtpOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.auth.DeviceAuthViewModel;
import app.auth.DeviceSetupViewModel;
import app.auth.RegistrationViewModel;
import app.auth.RequestViewModel;
import app.callback.ResultCallback;
import stubs.server.AuthServer;

/** The app layer's jobs through its view models and AccountManager, with restarts in between. */
@RunWith(RobolectricTestRunner.class)
public class AppLayerTest {
    /**
     * A fixed instant keeps totp and expectedTotp on the same time step: 1_700_000_000_000 / 60000
     * gives step 28333333.
     */
    private static final Date TIME = new Date(1_700_000_000_000L);
    private QuaveviaApplication app;
    private AuthServer server;
    private String serverUrl;

    /** What each callback reported: "ok" or the error code. */
    private final Object[] result = new Object[1];

    /**
     * Both adapters write the same slot, so only one operation may be pending at a time.
     */
    private final OperationCallback opCallback = new OperationCallback() {
        public void onSuccess() { result[0] = "ok"; }
        public void onError(Integer code) { result[0] = code; }
    };
    private final ResultCallback resultCallback = new ResultCallback() {
        public void onSuccess() { result[0] = "ok"; }
        public void onError(Integer code, String message) { result[0] = code; }
    };

    @Before
    public void start() throws Exception {
        app = (QuaveviaApplication) RuntimeEnvironment.getApplication();
        server = new AuthServer();
        // Port 0 lets the server pick a free port. The returned base URL is kept so restart() can
        // point the configuration at it.
        serverUrl = server.start(0);
        restart();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A new process: no AccountManager yet, and the session loaded from the config file. */
    private void restart() throws Exception {
        // Nulling the private static field makes the next getInstance build a new AccountManager,
        // which must find the accounts from what was persisted.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The session is loaded before the URLs are set, so the values loaded from the config file
        // do not replace them.
        app.initSession();
        // The stand-in server listens on a free port rather than the configured one.
        Configuration.getInstance().setWebServiceUrl(serverUrl + "/quavevia");
        Configuration.getInstance().setAuthenticationUrl(serverUrl + "/quavevia");
        AccountManager.getInstance(app);
        // Runs whatever the new manager posted to the main looper before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the pending callback has reported. */
    private Object await() throws InterruptedException {
        // Waits at most 1000 rounds of 10 ms, about ten seconds. On timeout it returns null, which
        // fails the caller's assertEquals.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Object r = result[0];
        // Clearing the slot makes the next await wait for a fresh report instead of returning this
        // one.
        result[0] = null;
        return r;
    }

    private DeviceAuthentication sessionAuth() {
        // Read anew each time because every restart loads a new session.
        return app.getSession().getAuthentication().getDeviceAuthentication();
    }

    private List<Account> accounts() {
        return AccountManager.getInstance(app).getAccountsLiveData().getValue();
    }

    private String totp(Account account) throws Exception {
        // Generated by the module at TIME with the session's device authentication, so it depends
        // on the current PIN's keys.
        return new OtpOperation().generateTOtp(account.getOtpInfo(), TIME, sessionAuth());
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 6 digits, 60 s) of a seed at TIME. */
    private static String expectedTotp(byte[] seed) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed, "HmacSHA1"));
        // The counter is the number of whole 60-second steps, written as 8 big-endian bytes.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(TIME.getTime() / 60000).array());
        // The low nibble of the last byte picks an offset from 0 to 15. The four bytes from there,
        // top bit masked, form a 31-bit number.
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // The remainder is zero-padded to six digits, so 1234 prints as 001234.
        return String.format("%06d", bin % 1_000_000);
    }

    private void setPin(String pin) throws Exception {
        new DeviceSetupViewModel(app).setPin(pin, opCallback);
        // Each helper awaits its own callback so the shared slot is clear for the test's next
        // call.
        assertEquals("ok", await());
    }

    /** An offline activation code for a token (activation PIN 4321), in the server's format. */
    private static String code(String serial, byte[] seed) throws Exception {
        // The code is the hex of CryptoUtil's AES-CBC encryption of serial, "|" and the seed's hex
        // (for example "SN100|…"), under a key hashed from the activation PIN.
        return Utils.byte2Hex(CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, CryptoUtil.hash(2, "4321".getBytes()),
                (serial + "|" + Utils.byte2Hex(seed)).getBytes()));
    }

    private Account addOffline(String name, String serial, byte[] seed) throws Exception {
        new RegistrationViewModel(app).createOfflineAccount(name, code(serial, seed), "4321", resultCallback);
        assertEquals("ok", await());
        // The new account is taken as the last list entry, which relies on additions being
        // appended.
        return accounts().get(accounts().size() - 1);
    }

    @Test
    public void offlineAccountFromActivationCodeGivesItsTotpAndRefusesADuplicate() throws Exception {
        setPin("123456");
        byte[] seed = "12345678901234567890".getBytes();
        Account account = addOffline("alice", "SN100", seed);
        assertEquals("SN100", account.getOtpInfo().getOtpSerialNumber());
        // The module's OTP must equal the independent HMAC result, which shows the seed decoded
        // from the activation code is the one that was encoded.
        assertEquals(expectedTotp(seed), totp(account));

        // The same serial under another name must be refused with ACCOUNT_ALREADY_EXISTS, leaving
        // the list at one account.
        new RegistrationViewModel(app).createOfflineAccount("bob", code("SN100", seed), "4321", resultCallback);
        assertEquals(util.AppConstants.ACCOUNT_ALREADY_EXISTS, await());
        assertEquals(1, accounts().size());
    }

    @Test
    public void pinChangedKeepsTheOtpsAndTheNewPinOpensTheAccountsAfterRestart() throws Exception {
        setPin("123456");
        byte[] seed = "abcdefghijabcdefghij".getBytes();
        String before = totp(addOffline("alice", "SN200", seed));

        DeviceAuthentication newPin = new PinAuthentication();
        newPin.setPin("654321");
        // updateKeys gets a complete authentication, with its attempt counters set, not just the
        // new PIN.
        newPin.setTryLeft(9);
        newPin.setTryLimit(9);
        new DeviceSetupViewModel(app).updateKeys(newPin, opCallback);
        assertEquals("ok", await());
        // Re-keying must leave the seed intact, so the OTP at TIME is unchanged.
        assertEquals(before, totp(accounts().get(0)));

        restart();
        // After a restart only the new PIN opens the session, which shows the new keys were
        // persisted.
        assertFalse(sessionAuth().authenticate("123456"));
        assertTrue(sessionAuth().authenticate("654321"));
        assertEquals(expectedTotp(seed), totp(accounts().get(0)));
    }

    @Test
    public void accountRemovedStaysRemovedAfterRestart() throws Exception {
        setPin("123456");
        Account kept = addOffline("alice", "SN300", "seed-one-seed-one-12".getBytes());
        Account removed = addOffline("bob", "SN301", "seed-two-seed-two-12".getBytes());

        // removeAccount takes no callback, so the restart that follows at once checks that the
        // removal was already stored.
        new DeviceAuthViewModel(app).removeAccount(removed.getAccountInfo().getAccountId());
        restart();
        assertEquals(1, accounts().size());
        assertEquals(kept.getAccountInfo().getAccountId(), accounts().get(0).getAccountInfo().getAccountId());
        assertNull(AccountManager.getInstance(app).findAccount(removed.getAccountInfo().getAccountId()));
    }

    /** Binds a user by provisioning code, as AddAccountByCodeActivity does after the PIN check. */
    private String bindByCode(String user) throws Exception {
        AuthServer.Provisioning p = server.createProvisioning(user);
        new RegistrationViewModel(app).authorizeAccount(user, p.code, "push-token", opCallback);
        assertEquals("ok", await());
        return p.accountId;
    }

    @Test
    public void accountAddedByCodeIsFoundWithItsDeviceKeysAfterRestart() throws Exception {
        setPin("123456");
        String accountId = bindByCode("alice");
        // Unlocking saves the accounts again under the session's authentication.
        new DeviceSetupViewModel(app).registerDevice(sessionAuth(), opCallback);
        assertEquals("ok", await());

        restart();
        assertTrue(sessionAuth().authenticate("123456"));
        assertEquals("alice", AccountManager.getInstance(app).findAccount(accountId).getAccountInfo().getUsername());
        // The device keys from binding must survive the restart as well as the account.
        assertTrue(AccountManager.getInstance(app).getDeviceInfoLiveData().getValue().hasDeviceKey());
    }

    @Test
    public void requestFetchedThenApprovedAndAnotherRejected() throws Exception {
        setPin("123456");
        String accountId = bindByCode("alice");
        RequestViewModel requests = new RequestViewModel(app);
        Account account = AccountManager.getInstance(app).findAccount(accountId);
        // Before any request is fetched there is none to approve or reject.
        requests.approveRequest("3.1", "101.7", opCallback);
        assertEquals(20028, await());
        requests.rejectRequest("3.1", "101.7", opCallback);
        assertEquals(20028, await());

        AuthServer.Request approved = server.createRequest(accountId, AuthServer.CR);
        // Approve and reject act on the request loaded here into the view model's LiveData, so
        // each must follow a fetch.
        requests.fetchRequestInfo(approved.id, account.getAccountInfo(), opCallback);
        assertEquals("ok", await());
        assertEquals(approved.randomString, requests.getRequestInfoLiveData().getValue().getRandomString());
        requests.approveRequest("3.1", "101.7", opCallback);
        assertEquals("ok", await());
        // The server's own record confirms the decision reached it, not just that the callback
        // succeeded.
        assertEquals(AuthServer.APPROVED, server.status(approved.id));

        AuthServer.Request rejected = server.createRequest(accountId, AuthServer.CR);
        requests.fetchRequestInfo(rejected.id, account.getAccountInfo(), opCallback);
        assertEquals("ok", await());
        requests.rejectRequest("3.1", "101.7", opCallback);
        assertEquals("ok", await());
        assertEquals(AuthServer.REJECTED, server.status(rejected.id));
    }

    @Test
    public void softCertApprovalOpensItsPageWithTheStoredDeviceId() throws Exception {
        // Written before restart() so the newly loaded session picks up the stored device id.
        app.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", 0).edit().putString("BUILDSERIAL_UNIQUE_ID", "SN-STORED-7").commit();
        restart();
        setPin("123456");
        String accountId = bindByCode("alice");
        RequestViewModel requests = new RequestViewModel(app);
        AuthServer.Request r = server.createRequest(accountId, AuthServer.SOFT_CERT);
        requests.fetchRequestInfo(r.id, AccountManager.getInstance(app).findAccount(accountId).getAccountInfo(), opCallback);
        assertEquals("ok", await());
        requests.approveRequest("3.1", "101.7", opCallback);
        assertEquals("ok", await());
        String page = shadowOf(app).getNextStartedActivity().getDataString();
        // Passing the URL as the message shows it when the check fails.
        assertTrue(page, page.contains(".SN-STORED-7/"));
    }
}
