/*
 * Runs the SDK's web service classes end to end against an AuthServer on a free loopback port.
 * Each test starts a new server, points the Configuration singleton at it with the server's public
 * keys, and sets a PIN whose KEK wraps every key the client holds. Most tests first call bind,
 * which provisions a user by code, completes the binding and keeps the resulting account, account
 * info and device info in fields. Tests then create requests on the server side, act on them
 * through a service class and read the outcome back from the server's own state.
 */
package com.quavevia.module.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.account.AccountService;
import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.authentication.CrAuthentication;
import com.quavevia.module.authentication.QrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.authentication.SMMobilePKIAuthentication;
import com.quavevia.module.authentication.SoftCertAuthentication;
import com.quavevia.module.authentication.SoftCertInfo;
import com.quavevia.module.common.BindInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.DeviceService;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpOperation;
import com.quavevia.module.otp.OtpService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AuthServer;

/** The SDK's own service classes against the stand-in authentication server on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class AuthServerCallsTest {
    /**
     * The device serial passed on every call; ChallengeCall also checks the HMAC in the server's
     * reply against it.
     */
    private static final String SERIAL = "SN1";
    private AuthServer server;
    /**
     * Set fresh before each test; its KEK wraps the keys and seeds that every call uses.
     */
    private PinAuthentication auth;
    /**
     * This and the next two fields are filled only by bind and stay null in tests that do not call
     * it.
     */
    private Account account;
    private AccountInfo info;
    private DeviceInfo device;

    @Before
    public void startServer() throws Exception {
        server = new AuthServer();
        // Port 0 lets the system pick a free port; start returns the base URL, which all three
        // service URLs build on.
        String url = server.start(0);
        Configuration c = Configuration.getInstance();
        c.setWebServiceUrl(url + "/quavevia");
        c.setAuthenticationUrl(url + "/quavevia");
        c.setApprovalUrl(url + "/softcert/");
        c.setServerSignPublicKey(server.signPublicKey);
        // ChallengeCall reads the enc key back from here to encrypt its payload to the server.
        c.setServerEncPublicKey(server.encPublicKey);
        auth = new PinAuthentication();
        // Every test needs the KEK, which getKek only returns once a PIN is set.
        assertTrue(auth.setPin("135790"));
    }

    @After
    public void stopServer() {
        // A new server is built before each test, so no users or requests carry over between
        // tests.
        server.stop();
    }

    /** Provisions a user by code and binds the account as AccountManager.bindOnline does. */
    private void bind(String user) throws Exception {
        // Order matters: bindComplete needs the session from onlineProvisioning, and
        // updateBindCompleteStatus then reports completion with the account and OTP info that
        // bindComplete returned.
        AuthServer.Provisioning p = server.createProvisioning(user);
        SessionInfo session = new AccountService().onlineProvisioning(user, p.code);
        BindInfo bind = new AccountService().bindComplete(session, "push-token", "uuid", "Android 15", "platform", SERIAL, null, auth);
        account = bind.getAccount();
        info = account.getAccountInfo();
        device = bind.getDeviceInfo();
        assertTrue(new AccountService().updateBindCompleteStatus(session, SERIAL, info, account.getOtpInfo(), auth));
    }

    @Test
    public void provisionsByCodeOrQrAndBinds() throws Exception {
        AuthServer.Provisioning p = server.createProvisioning("bob");
        // The QR text and the code together must resolve to the account the server created.
        assertEquals(p.accountId, new AccountService().getSessionInfo(p.qrText, p.code).getAccountId());
        try {
            // A wrong code is expected to fail with 4101, and no account is bound.
            new AccountService().onlineProvisioning("bob", "00000000");
            fail();
        } catch (QuaveviaException e) {
            assertEquals(4101, e.getErrorCode());
        }
        bind("alice");
        assertEquals("alice", info.getUsername());
        assertTrue(account.getOtpInfo().hasSeed());
        // A new request for the bound account starts PENDING, showing the server knows the
        // account.
        assertEquals(AuthServer.PENDING, server.createRequest(info.getId(), AuthServer.CR).status);
    }

    @Test
    public void fetchesRequestInfo() throws Exception {
        bind("alice");
        AuthServer.Request r = server.createRequest(info.getId(), AuthServer.CR);
        RequestInfo request = new AuthenticationService().getRequestInfo(SERIAL, r.id, info, auth);
        assertEquals(AuthenticationMethod.CR, request.getAuthenticationMethod());
        assertEquals(r.randomString, request.getRandomString());
        assertEquals("alice", request.getUsername());
    }

    @Test
    public void approvesCrOnlyWithTheRightOtp() throws Exception {
        bind("alice");
        AuthServer.Request r = server.createRequest(info.getId(), AuthServer.CR);
        OtpInfo otp = account.getOtpInfo();
        String seed = otp.getCipherOtpSeed();
        // The seed is swapped for a different one so the OTP sent is wrong. The server must refuse
        // with 4104 and leave the request pending; the restored seed then approves it.
        otp.setCipherOtpSeed(CryptoUtil.base64Encode(CryptoUtil.aesCbcCrypto(1, 2, auth.getKek(), new byte[20])));
        try {
            new CrAuthentication().approve(SERIAL, "Pixel", account, r.id, "3.1", "101.7", auth, r.randomString);
            fail();
        } catch (QuaveviaException e) {
            assertEquals(4104, e.getErrorCode());
        }
        assertEquals(AuthServer.PENDING, server.status(r.id));
        otp.setCipherOtpSeed(seed);
        assertTrue(new CrAuthentication().approve(SERIAL, "Pixel", account, r.id, "3.1", "101.7", auth, r.randomString));
        assertEquals(AuthServer.APPROVED, server.status(r.id));
    }

    @Test
    public void rejectsOnce() throws Exception {
        bind("alice");
        AuthServer.Request r = server.createRequest(info.getId(), AuthServer.SOFT_CERT);
        // The first reject succeeds; a second reject of the same request must fail with 4105.
        assertTrue(new AuthenticationService().rejectRequest(SERIAL, info, device, r.id, "3.1", "101.7", auth));
        assertEquals(AuthServer.REJECTED, server.status(r.id));
        try {
            new AuthenticationService().rejectRequest(SERIAL, info, device, r.id, "3.1", "101.7", auth);
            fail();
        } catch (QuaveviaException e) {
            assertEquals(4105, e.getErrorCode());
        }
    }

    @Test
    public void approvesQrAndSoftCertificate() throws Exception {
        bind("alice");
        AuthServer.Request qr = server.createRequest(info.getId(), AuthServer.QR);
        assertEquals(qr.id, new QrAuthentication().getQrRequestInfo(qr.qrText, info, auth).getRequestId());
        // The forged account shares the id and enc key but has a freshly made signing key, and its
        // QR approval must fail with 4102.
        AccountInfo forged = new AccountInfo();
        forged.setId(info.getId());
        forged.setCipherEncKey(info.getCipherEncKey());
        forged.setCipherSignKey(CryptoUtil.encryptKeyPair(CryptoUtil.generateEcdsaKeyPair(521), auth.getKek()));
        try {
            new QrAuthentication().approve(SERIAL, "Pixel", "3.1", "101.7", qr.qrText, new Account(forged, null), auth);
            fail();
        } catch (QuaveviaException e) {
            assertEquals(4102, e.getErrorCode());
        }
        assertTrue(new QrAuthentication().approve(SERIAL, "Pixel", "3.1", "101.7", qr.qrText, account, auth));
        AuthServer.Request soft = server.createRequest(info.getId(), AuthServer.SOFT_CERT);
        SoftCertInfo page = new SoftCertAuthentication().approve(SERIAL, "Pixel", "3.1", "101.7", soft.id, info, auth);
        // The page URL is formed as approvalUrl + username + "/" + sessionString + ".unknown/" +
        // pubkey; the server must answer 200 before both request statuses are checked.
        URL url = new URL(page.getApprovalUrl() + page.getUsername() + "/" + page.getSessionString() + ".unknown/" + page.getPubkey());
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
        assertEquals(AuthServer.APPROVED, server.status(qr.id));
        assertEquals(AuthServer.APPROVED, server.status(soft.id));
    }

    @Test
    public void activatesAndSyncsOtp() throws Exception {
        bind("alice");
        assertTrue(new OtpService().activateOtp(SERIAL, info, account.getOtpInfo(), auth));
        assertTrue(new OtpService().syncOtp(SERIAL, account, auth));
    }

    @Test
    public void readsOtpStatusAndActivatesWithANewChallenge() throws Exception {
        bind("alice");
        OtpInfo otp = account.getOtpInfo();
        // Right after binding, the token status is expected to read 1.
        assertEquals(Integer.valueOf(1), new OtpService().getOtpStatus(SERIAL, info, otp, auth));
        assertEquals(otp.getOtpSerialNumber(), new OtpService().getOtp(SERIAL, info, auth).getOtpSerialNumber());
        // A fresh challenge from the server is stored as the OTP's random data before activation.
        String challenge = new ChallengeCall().challenge(info, otp);
        otp.setRandomData(challenge);
        assertTrue(new OtpService().activateOtp(SERIAL, info, otp, auth));
    }

    @Test
    public void issuesOfflineActivationCodes() throws Exception {
        // No bind is needed, since the offline code carries the serial and seed. The client's OTP
        // for challenge 123456 must match the one the server computes for that serial.
        OtpInfo otp = new OtpService().getOfflineOtp(server.createOfflineActivationCode("2468"), "2468", auth);
        assertEquals(server.crOtp(otp.getOtpSerialNumber(), "123456"), new OtpOperation().generateCrOtp("123456", otp, auth));
    }

    @Test
    public void listsPendingRequests() throws Exception {
        bind("alice");
        AuthServer.Request first = server.createRequest(info.getId(), AuthServer.CR);
        AuthServer.Request second = server.createRequest(info.getId(), AuthServer.AUDIO_PASS);
        List<RequestInfo> pending = new AuthenticationService().getPendingRequestInfo(SERIAL, info, auth);
        // Both request ids are expected as the first two entries, compared together in one
        // assertion.
        assertEquals(first.id + second.id, pending.get(0).getRequestId() + pending.get(1).getRequestId());
    }

    @Test
    public void approvesMobilePki() throws Exception {
        bind("alice");
        AuthServer.Request r = server.createRequest(info.getId(), AuthServer.MOBILE_PKI);
        // A new public key is made just for this call.
        assertTrue(new SMMobilePKIAuthentication().approve(SERIAL, "uuid", false, account, r.id, "e2", "e3", auth,
                CryptoUtil.generateEcdsaKeyPair(521).getPublic()));
        assertEquals(AuthServer.APPROVED, server.status(r.id));
    }

    @Test
    public void uploadsUserCertificateRequest() throws Exception {
        bind("alice");
        byte[] der = CryptoUtil.generateEcdsaKeyPair(521).getPublic().getEncoded();
        // An encoded public key is uploaded as the certificate request bytes.
        assertTrue(new AccountService().uploadUserCSR(SERIAL, false, der, info, auth));
    }

    @Test
    public void registersDeviceKeysAndBindsWithThem() throws Exception {
        // Here the device keys come from DeviceService rather than bindComplete. The session comes
        // first, then setDeviceKey, the push token update, and a bind that uses those keys. The
        // account info is then read back before the bind status is updated.
        AuthServer.Provisioning p = server.createProvisioning("carol");
        SessionInfo session = new AccountService().onlineProvisioning("carol", p.code);
        DeviceInfo keys = new DeviceService().setDeviceKey(session, "SN2", auth);
        assertTrue(new DeviceService().updateDeviceTokenId("SN2", "push-2", keys, auth));
        AccountInfo carol = new AccountService().bind(session, "carol", "Carol", "User", "Example", "SN2", keys, auth);
        assertEquals("carol", new AccountService().getAccountInfo(session, "SN2", auth, carol).getUsername());
        assertTrue(new AccountService().updateBindStatus(session, "SN2", carol, auth));
    }

    /** Nothing in the SDK posts to generateChallengeOfflineCrOtp; this does it the way OtpService posts its token calls. */
    private class ChallengeCall extends WebService {
        /**
         * Signs the payload of server time, serial, account id and OTP serial with the account's
         * signing key and appends the signature. The whole is ECDH-encrypted to the server's enc
         * key and posted. The reply has four '|' fields: the fourth is a server signature over the
         * first three, and the third holds the encrypted challenge and its HMAC.
         */
        String challenge(AccountInfo a, OtpInfo otp) throws Exception {
            byte[] kek = auth.getKek();
            String key = Configuration.getInstance().getServerEncPublicKey();
            // The server's time is fetched first, so the payload carries the server's clock.
            String p = new CommonService().getServerTime() + "|" + SERIAL + "|" + a.getId() + "|" + otp.getOtpSerialNumber();
            // The signature covers the four fields before it is appended as a fifth.
            p += "|" + CryptoUtil.base64Encode(CryptoUtil.signWithKey(kek, p.getBytes(), a.getCipherSignKey()));
            // A limit of -1 keeps trailing empty fields, so each field stays at its expected
            // index.
            String[] reply = wsGenerateChallengeOfflineOtp(a.getId(), CryptoUtil.base64Encode(
                    CryptoUtil.ecdhEncryptData(kek, p.getBytes(), key, a.getCipherEncKey()))).split("\\|", -1);
            // The signature is checked before the third field is decrypted.
            assertTrue(verifyWithServerKey((reply[0] + "|" + reply[1] + "|" + reply[2]).getBytes(), CryptoUtil.base64Decode(reply[3])));
            String[] data = new String(CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(reply[2]), key, a.getCipherEncKey())).split("\\|");
            // data[1] must be the hex HMAC-SHA256 computed from the serial and the challenge,
            // tying the challenge to this device serial.
            assertEquals(Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", SERIAL.getBytes(), data[0].getBytes())), data[1]);
            return data[0];
        }
    }
}
