/*
 * Stand-in for the authentication server that the app's SDK (com.quavevia.module) talks to: the mobile web service
 * behind WebService's 21 endpoints (/m/...) and the soft-certificate approval page. The real server can't be had
 * here, so this small in-memory server answers those calls the way the app's own callers expect, from the JDK's
 * com.sun.net.httpserver, on a loopback port. It keeps its own P-521 signing and encryption key pairs (the private
 * halves in stubs/server-keys.properties, the public halves are config.xml's default_server_verify_public_key and
 * default_server_enc_public_key) and does its crypto through the project's CryptoUtil: it signs what the app
 * verifies, seals replies with ECDH + AES and HMACs, opens the app's requests and checks their signatures, OTPs and
 * session payloads. It also plays the server's admin side for tests and the start command: provisioning codes and
 * QR texts, offline activation codes, authentication requests with the push data delivery would carry, and the
 * outcome of each request. Run: see main().
 */
package stubs.server;

import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class AuthServer {
    public static final int DEFAULT_PORT = 18443;
    public static final String KEY_FILE = "stubs/server-keys.properties";
    /** Suites and time step handed out with every OTP token (those OtpService.getOfflineOtp fixes for offline tokens). */
    static final String SIGN_SUITE = "OCRA-1:HOTP-SHA1-6:QN64-T1M", CSV_SUITE = "OCRA-1:HOTP-SHA1-6:QN06",
            CR_SUITE = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
    static final int TIME_GAP = 60;
    /** Result codes of the server's replies. 1 is success; the others reach the app as QuaveviaException codes
     *  (ErrorDetails: "Server error code N"); none is a code the app raises itself. */
    public static final String OK = "1", ERR_PROVISION = "4101", ERR_SIGNATURE = "4102", ERR_ACCOUNT = "4103",
            ERR_OTP = "4104", ERR_REQUEST = "4105", ERR_BAD_REQUEST = "4106";
    /** Methods of createRequest; getRequest sends CR, soft cert and audio pass as 5, 6 and 7 (AuthenticationService). */
    public static final String CR = "CR", SOFT_CERT = "SOFT_CERT", QR = "QR", AUDIO_PASS = "AUDIO_PASS", MOBILE_PKI = "MOBILE_PKI";
    public static final String PENDING = "PENDING", APPROVED = "APPROVED", REJECTED = "REJECTED";

    static class Device { String serial, encPub, signPub, registrationId; }
    static class Token { String serial, randomData; byte[] seed; int status, drift; }
    static class Account {
        String id, username, firstName, lastName, company, country = "MY", devId;
        byte[] sessionKey, csr;
        String encPub, signPub;
        Device device;
        Token token;
        boolean bound;
    }
    /** What the operator gets back for a provisioning: the code to type, the QR text to scan, the account id. */
    public static class Provisioning { public String code, qrText, accountId; String username, uHash; boolean used; }
    /** An authentication request; pushData is what push delivery carries, qrText the QR sign-in code (QR method),
     *  location the "longitude,latitude" sent with its approval. */
    public static class Request {
        public String id, accountId, method, randomString, status = PENDING, qrText, senderKey, location;
        public Map<String, String> pushData;
        String app = "WebPortal", ip = "127.0.0.1", details;
        long time = System.currentTimeMillis();
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] kek = new byte[32];
    private final String signKey, encKey;
    public final String signPublicKey, encPublicKey;
    private final Map<String, Provisioning> provisionings = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Token> offlineTokens = new HashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    /** Loads the key pairs from the key file and wraps them under a KEK kept in memory, as CryptoUtil expects. */
    public AuthServer() throws Exception {
        Properties keys = new Properties();
        String file = System.getProperty("authserver.keys", KEY_FILE);
        try (InputStream in = new FileInputStream(file)) { keys.load(in); }
        random.nextBytes(kek);
        signKey = CryptoUtil.encryptKeyPair(pair(keys, "sign"), kek);
        encKey = CryptoUtil.encryptKeyPair(pair(keys, "enc"), kek);
        signPublicKey = keys.getProperty("sign.public");
        encPublicKey = keys.getProperty("enc.public");
    }

    private static KeyPair pair(Properties keys, String name) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC");
        return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(CryptoUtil.base64Decode(keys.getProperty(name + ".public")))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(CryptoUtil.base64Decode(keys.getProperty(name + ".private")))));
    }

    /** Starts on 127.0.0.1:port (0 = any free port); returns the base URL, e.g. http://localhost:18443. */
    public String start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor = Executors.newCachedThreadPool());
        http.start();
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    // ---- operator side ------------------------------------------------------------------------------------------

    /** Creates a provisioning code for a user (a new account id and session); the same code works typed or by QR. */
    public synchronized Provisioning createProvisioning(String username) throws Exception {
        Provisioning p = new Provisioning();
        p.username = username;
        p.code = digits(8);
        p.uHash = CryptoUtil.base64Encode(CryptoUtil.hash(2, p.code.getBytes(StandardCharsets.UTF_8)));
        p.accountId = hex(6);
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        byte[] s = CryptoUtil.genSessionKey(CryptoUtil.base64Encode(salt), p.code);
        String d0 = String.valueOf(System.currentTimeMillis());
        String body = d0 + "|" + p.accountId + "|" + sign(d0 + "|" + p.accountId);
        byte[] cipher = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, s, body.getBytes(StandardCharsets.UTF_8));
        byte[] blob = Arrays.copyOf(salt, 8 + cipher.length);
        System.arraycopy(cipher, 0, blob, 8, cipher.length);
        p.qrText = "Quavevia|" + CryptoUtil.base64Encode(blob);
        Account a = new Account();
        a.id = p.accountId;
        a.username = username;
        a.firstName = username;
        a.lastName = "User";
        a.company = "Example Ltd";
        a.sessionKey = s;
        accounts.put(a.id, a);
        provisionings.put(a.id, p);
        return p;
    }

    /** An offline activation code for a new token, in the form CryptoUtil.decodeActivationCodeOfflineOtp reads:
     *  hex of aesCbcCrypto(encrypt, SHA-256(pin), "serial|seedHex"). */
    public synchronized String createOfflineActivationCode(String pin) throws Exception {
        Token t = newToken();
        offlineTokens.put(t.serial, t);
        String plain = t.serial + "|" + Utils.byte2Hex(t.seed);
        return Utils.byte2Hex(CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, CryptoUtil.hash(2, pin.getBytes(StandardCharsets.UTF_8)),
                plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** An authentication request of a method (CR, SOFT_CERT, QR, AUDIO_PASS, MOBILE_PKI) for a bound account. */
    public synchronized Request createRequest(String accountId, String method) throws Exception {
        Account a = accounts.get(accountId);
        if (a == null || !a.bound) throw new IllegalArgumentException("No bound account " + accountId);
        Request r = new Request();
        r.id = hex(8);
        r.accountId = accountId;
        r.method = method;
        r.randomString = digits(6);
        r.details = "Sign in to " + r.app;
        if (QR.equals(method)) r.qrText = accountId + "|" + r.id + "|" + sign(accountId + "|" + r.id);
        r.pushData = push(a, r.app + " sign-in request with code " + r.id, r.id);
        requests.put(r.id, r);
        return r;
    }

    /** Removes an account (admin side); returns the "#2005 remove user" push data. */
    public synchronized Map<String, String> removeAccount(String accountId) {
        Account a = accounts.remove(accountId);
        return push(a, "Your account has been removed #2005", "");
    }

    /** Deactivates the device an account is bound to, and the device's accounts; returns the "#2004" push data. */
    public synchronized Map<String, String> destroyDevice(String accountId) {
        Account a = accounts.get(accountId);
        devices.values().removeIf(d -> d.signPub.equals(a.device.signPub));
        accounts.values().removeIf(b -> b.device != null && b.device.signPub.equals(a.device.signPub));
        return push(a, "This device has been deactivated #2004", "");
    }

    /** What push delivery carries: "message" is "<sender> <username>,<text>" (one space, one comma). */
    private static Map<String, String> push(Account a, String text, String sessionCode) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("message", "Security " + a.username + "," + text);
        data.put("accountid", a.id);
        data.put("type", "1");
        data.put("sessioncode", sessionCode);
        return data;
    }

    /** PENDING, APPROVED or REJECTED; null for an unknown request. */
    public synchronized String status(String requestId) {
        Request r = requests.get(requestId);
        return r == null ? null : r.status;
    }

    /** The OCRA value of a token's CR suite for a challenge, now (what the app must show or send). */
    public synchronized String crOtp(String tokenSerial, String challenge) throws Exception {
        Token t = offlineTokens.get(tokenSerial);
        for (Account a : accounts.values()) if (a.token != null && a.token.serial.equals(tokenSerial)) t = a.token;
        return ocra(CR_SUITE, t.seed, challenge, System.currentTimeMillis() / 1000 / 60);
    }

    // ---- HTTP ---------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        String reply;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.contains("/softcert/")) {
                boolean ok = softCertApprove(path.substring(path.indexOf("/softcert/") + 10));
                status = ok ? 200 : 400;
                reply = ok ? "<html><body>Request approved</body></html>" : "<html><body>Request refused</body></html>";
            } else {
                Map<String, String> form = form(read(ex.getRequestBody()));
                synchronized (this) { reply = dispatch(path.substring(Math.max(0, path.indexOf("/m/"))), form); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(ERR_BAD_REQUEST);
        }
        try {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", status == 200 && !reply.startsWith("<") ? "text/plain; charset=utf-8" : "text/html");
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String dispatch(String path, Map<String, String> f) throws Exception {
        String req = f.get("request");
        Account a = accounts.get(f.get("accountId"));
        switch (path) {
            case "/m/server/serverTimeWithKey": {
                String t = String.valueOf(System.currentTimeMillis());
                return OK + "|" + t + "|" + sign(OK + "|" + t);
            }
            case "/m/device/onlineprovision": return onlineProvision(text(req));
            case "/m/account/bindDeviceAccountCrOtp": return bindCrOtp(f.get("HID"), text(req));
            case "/m/account/bindDeviceAccountCrOtpSuccess": return bindCrOtpSuccess(a, req);
            case "/m/account/bindDeviceAccount": return bindDeviceAccount(f.get("HID"), req);
            case "/m/account/bindDeviceAccountSuccess": return bindSuccess(a, req);
            case "/m/account/getAccount": return getAccount(a, req);
            case "/m/device/setDeviceKey": return setDeviceKey(text(req));
            case "/m/device/updateDeviceToken": return updateDeviceToken(f.get("HID"), req);
            case "/m/request/userCertificate": return uploadCertificate(f.get("HID"), req);
            case "/m/auth/getPendingRequests": return pendingRequests(a, req);
            case "/m/auth/getRequest": return getRequest(a, req);
            case "/m/auth/rejectRequest": return reject(f.get("hid"), req);
            case "/m/auth/crpush/approveRequest": return approveCr(a, req);
            case "/m/auth/qrcode/approveRequest": return approveQr(a, req);
            case "/m/auth/audiopass/approveRequest": return approveAudioPass(a, req);
            case "/m/auth/mobilepki/approveRequest": return approveMobilePki(a, req);
            case "/m/token/getOfflineCrOtp": return getOtp(a, req);
            case "/m/token/activateOfflineCrOtp": return activateOtp(a, req);
            case "/m/token/getOfflineCrOtpStatus": return otpStatus(a, req);
            case "/m/token/syncOfflineCrOtp": return syncOtp(a, req);
            case "/m/token/generateChallengeOfflineCrOtp": return otpChallenge(a, req);
            default: return fail(ERR_BAD_REQUEST);
        }
    }

    // ---- provisioning and binding -------------------------------------------------------------------------------

    /** request = U|b64(H(code))|T|HMAC_code(U|b64(H(code))|T)[|IK]; reply 1|ACCID|-|BLOB|- (the app reads field 3). */
    private String onlineProvision(String req) throws Exception {
        String[] f = split(req);
        for (Provisioning p : provisionings.values()) {
            if (!p.used && p.username.equals(f[0]) && p.uHash.equals(f[1]) && f.length >= 4
                    && hmac(p.code, f[0] + "|" + f[1] + "|" + f[2]).equalsIgnoreCase(f[3])) {
                return OK + "|" + p.accountId + "|-|" + p.qrText.substring(9) + "|-";
            }
        }
        return ERR_PROVISION + "|";
    }

    /** HID = DEVID; request = ACCID|b64(AES_s(P))|b64(SIG_dev(ACCID|b64(AES_s(P))))[|IK], P has 11 fields. */
    private String bindCrOtp(String hid, String req) throws Exception {
        String[] f = split(req);
        Provisioning p = provisionings.get(f[0]);
        Account a = accounts.get(f[0]);
        if (p == null || p.used || f.length < 3) return ERR_PROVISION + "|";
        String[] payload = split(new String(CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, a.sessionKey, CryptoUtil.base64Decode(f[1])), StandardCharsets.UTF_8));
        if (payload.length != 11 || !payload[5].equals(hid == null ? "" : hid)) return ERR_BAD_REQUEST + "|";
        if (!verify(payload[2], f[0] + "|" + f[1], f[2])) return fail(ERR_SIGNATURE);
        Device d = device(hid, payload[1], payload[2]);
        d.registrationId = payload[0];
        a.device = d;
        a.devId = hid;
        a.encPub = payload[3];
        a.signPub = payload[4];
        a.token = newToken();
        Token t = a.token;
        String data = a.username + "|" + a.firstName + "|" + a.lastName + "|" + a.company + "|" + a.country + "|"
                + a.firstName + " " + a.lastName + "|-|-|1|" + t.serial + "|" + TIME_GAP + "|" + SIGN_SUITE + "|"
                + CSV_SUITE + "|" + CR_SUITE + "|" + Utils.byte2Hex(t.seed) + "|" + t.randomData;
        return reply(OK, a.id, seal(a.encPub, hid, data));
    }

    /** request = ECDH_acc(b64(AES_s(T|DEVID|ACCID|SERIAL|RANDOM|OCRA))|SIG_acc[|IK]): checks the OCRA, binds. */
    private String bindCrOtpSuccess(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 1);
        if (f == null) return fail(ERR_SIGNATURE);
        String[] q = split(new String(CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, a.sessionKey, CryptoUtil.base64Decode(f[0])), StandardCharsets.UTF_8));
        if (q.length != 6 || !q[2].equals(a.id) || !q[3].equals(a.token.serial) || !q[4].equals(a.token.randomData)) return fail(ERR_BAD_REQUEST);
        if (!checkOcra(a.token, q[4], q[5])) return fail(ERR_OTP);
        a.bound = true;
        a.token.status = 1;
        provisionings.get(a.id).used = true;
        return reply(OK, a.id, seal(a.encPub, q[1], OK));
    }

    /** Legacy bind with registered device keys: HID = DEVID; ECDH_dev(ACCID|b64(AES_s(P7))|SIG_dev); P7 = Name|ACCENC|ACCSIGN|DEVID|First|Last|Company. */
    private String bindDeviceAccount(String hid, String req) throws Exception {
        for (Device d : candidates(hid)) {
            String[] f = open(req, d.encPub, d.signPub, 2);
            if (f == null) continue;
            Account a = accounts.get(f[0]);
            Provisioning p = provisionings.get(f[0]);
            if (a == null || p == null || p.used) return fail(ERR_PROVISION);
            String[] p7 = split(new String(CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, a.sessionKey, CryptoUtil.base64Decode(f[1])), StandardCharsets.UTF_8));
            if (p7.length != 7) return fail(ERR_BAD_REQUEST);
            a.encPub = p7[1];
            a.signPub = p7[2];
            a.devId = hid;
            a.device = d;
            a.token = newToken();
            return reply(OK, a.id, seal(a.encPub, hid, OK));
        }
        return fail(ERR_SIGNATURE);
    }

    /** ECDH_acc(b64(AES_s(ACCID))|SIG_acc[|IK]): completes a bind. */
    private String bindSuccess(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 1);
        if (f == null) return fail(ERR_SIGNATURE);
        String id = new String(CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, a.sessionKey, CryptoUtil.base64Decode(f[0])), StandardCharsets.UTF_8);
        if (!id.equals(a.id)) return fail(ERR_BAD_REQUEST);
        a.bound = true;
        provisionings.get(a.id).used = true;
        return reply(OK, a.id, seal(a.encPub, a.devId, OK));
    }

    /** ECDH_acc(b64(AES_s(ACCID))|SIG_acc[|IK]) -> USERNAME|FIRST|LAST|COMPANY|COUNTRY|-|-|OTPEN|HMAC_DEVID. */
    private String getAccount(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 1);
        if (f == null) return fail(ERR_SIGNATURE);
        String id = new String(CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, a.sessionKey, CryptoUtil.base64Decode(f[0])), StandardCharsets.UTF_8);
        if (!id.equals(a.id)) return fail(ERR_BAD_REQUEST);
        return reply(OK, a.id, seal(a.encPub, a.devId, a.username + "|" + a.firstName + "|" + a.lastName + "|"
                + a.company + "|" + a.country + "|-|-|" + (a.token != null ? 1 : 0)));
    }

    /** request = ACCID|b64(AES_s(requestToken|ENC|SIGN))|SIG_newSign[|IK] (not sealed): registers device keys. */
    private String setDeviceKey(String req) throws Exception {
        String[] f = split(req);
        Account a = accounts.get(f[0]);
        if (a == null || f.length < 3) return fail(ERR_ACCOUNT);
        String[] keys = split(new String(CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, a.sessionKey, CryptoUtil.base64Decode(f[1])), StandardCharsets.UTF_8));
        if (keys.length != 3) return fail(ERR_BAD_REQUEST);
        if (!verify(keys[2], f[0] + "|" + f[1], f[2])) return fail(ERR_SIGNATURE);
        device(keys[0], keys[1], keys[2]);
        return reply(OK, a.id, "");
    }

    /** HID = requestToken; ECDH_dev(T|requestToken|tokenId|SIG_dev): stores the push token. */
    private String updateDeviceToken(String hid, String req) throws Exception {
        for (Device d : candidates(hid)) {
            String[] f = open(req, d.encPub, d.signPub, 3);
            if (f == null) continue;
            d.registrationId = f[2];
            return reply(OK, "", seal(d.encPub, f[1], OK));
        }
        return fail(ERR_SIGNATURE);
    }

    /** HID = nameHash; ECDH_acc(T|nameHash|ACCID|b64(csr)|SIG_acc[|IK]): keeps the user's certificate request. */
    private String uploadCertificate(String hid, String req) throws Exception {
        for (Account a : accounts.values()) {
            if (a.encPub == null) continue;
            String[] f = open(req, a.encPub, a.signPub, 4);
            if (f == null) continue;
            byte[] csr = CryptoUtil.base64Decode(f[3]);
            if (!f[2].equals(a.id) || !isDerSequence(csr)) return fail(ERR_BAD_REQUEST);
            a.csr = csr;
            return reply(OK, a.id, seal(a.encPub, f[1], OK));
        }
        return fail(ERR_SIGNATURE);
    }

    /** A PKCS#10 request is one DER SEQUENCE: tag 0x30, then a length that covers the rest exactly. */
    private static boolean isDerSequence(byte[] der) {
        if (der.length < 2 || der[0] != 0x30) return false;
        int n = der[1] & 0xff, header = 2, length = n;
        if (n > 0x80) {
            length = 0;
            for (int i = 0; i < n - 0x80 && header < der.length; i++) length = (length << 8) | (der[header++] & 0xff);
        }
        return header + length == der.length;
    }

    // ---- authentication requests --------------------------------------------------------------------------------

    /** ECDH_acc(T|pin|SIG) -> records "id|time|type|clientId" joined by "," (empty payload when none). */
    private String pendingRequests(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 2);
        if (f == null) return fail(ERR_SIGNATURE);
        List<String> records = new ArrayList<>();
        for (Request r : requests.values()) {
            if (r.accountId.equals(a.id) && PENDING.equals(r.status)) records.add(r.id + "|" + r.time + "|1|" + r.app);
        }
        return reply(OK, a.id, records.isEmpty() ? "" : seal(a.encPub, f[1], String.join(",", records)));
    }

    /** ECDH_acc(T|pin|requestId|SIG) -> id|user|company|app|ip|location|time|method|random[|b64 details]. */
    private String getRequest(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 3);
        if (f == null) return fail(ERR_SIGNATURE);
        Request r = requests.get(f[2]);
        String code = r == null ? null : CR.equals(r.method) ? "5" : SOFT_CERT.equals(r.method) ? "6" : AUDIO_PASS.equals(r.method) ? "7" : null;
        if (code == null || !r.accountId.equals(a.id) || !PENDING.equals(r.status)) return fail(ERR_REQUEST);
        String data = r.id + "|" + a.username + "|" + a.company + "|" + r.app + "|" + r.ip + "|-,-|" + r.time + "|" + code + "|" + r.randomString
                + (CR.equals(r.method) ? "|" + CryptoUtil.base64Encode(r.details.getBytes(StandardCharsets.UTF_8)) : "");
        return reply(OK, a.id, seal(a.encPub, f[1], data));
    }

    /** hid = serial; ECDH_dev(T|ACCID|requestId|clientId|message|SIG_dev): the reply is sealed even on error. */
    private String reject(String hid, String req) throws Exception {
        for (Device d : candidates(hid)) {
            String[] f = open(req, d.encPub, d.signPub, 5);
            if (f == null) continue;
            Request r = requests.get(f[2]);
            Account a = accounts.get(f[1]);
            boolean ok = r != null && a != null && a.device != null && a.device.signPub.equals(d.signPub) && r.accountId.equals(a.id) && PENDING.equals(r.status);
            if (ok) r.status = REJECTED;
            String code = ok ? OK : ERR_REQUEST;
            return reply(code, "", seal(d.encPub, hid, code));
        }
        return fail(ERR_SIGNATURE);
    }

    /** ECDH_acc(T|serial|requestId|crOtp|randomString|longitude|latitude|fingerprint|SIG): checks the CR OTP. */
    private String approveCr(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 8);
        if (f == null) return fail(ERR_SIGNATURE);
        Request r = pending(a, f[2], CR);
        if (r == null || !r.randomString.equals(f[4])) return fail(ERR_REQUEST);
        if (!checkOcra(a.token, f[4], f[3])) return fail(ERR_OTP);
        r.status = APPROVED;
        r.location = f[5] + "," + f[6];
        return reply(OK, a.id, seal(a.encPub, f[1], OK));
    }

    /** QR text ACCID|REQID|SSIG(ACCID|REQID); approval ECDH_acc(T|serial|REQID|longitude|latitude|fingerprint|SIG). */
    private String approveQr(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 6);
        if (f == null) return fail(ERR_SIGNATURE);
        Request r = pending(a, f[2], QR);
        if (r == null) return fail(ERR_REQUEST);
        r.status = APPROVED;
        r.location = f[3] + "," + f[4];
        return reply(OK, a.id, seal(a.encPub, f[1], OK));
    }

    /** ECDH_acc(T|serial|requestId|b64(tokenSignature)|b64(certificate)|longitude|latitude|fingerprint|SIG):
     *  the token's RSA signature over the request's random string must verify with the certificate. */
    private String approveAudioPass(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 8);
        if (f == null) return fail(ERR_SIGNATURE);
        Request r = pending(a, f[2], AUDIO_PASS);
        if (r == null) return fail(ERR_REQUEST);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CryptoUtil.base64Decode(f[4])));
        boolean signed = false;
        for (String algorithm : new String[] {"SHA1withRSA", "MD5withRSA", "MD2withRSA"}) {
            Signature s = Signature.getInstance(algorithm);
            s.initVerify(cert.getPublicKey());
            s.update(r.randomString.getBytes(StandardCharsets.UTF_8));
            signed |= s.verify(CryptoUtil.base64Decode(f[3]));
        }
        if (!signed) return fail(ERR_OTP);
        r.status = APPROVED;
        r.location = f[5] + "," + f[6];
        return reply(OK, a.id, seal(a.encPub, f[1], OK));
    }

    /** ECDH_acc(T|userId|transactionId|b64(senderKey)|extra3|extra2|fingerprint|SIG); HMAC key = userId. */
    private String approveMobilePki(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 7);
        if (f == null) return fail(ERR_SIGNATURE);
        Request r = pending(a, f[2], MOBILE_PKI);
        if (r == null) return fail(ERR_REQUEST);
        for (String algorithm : new String[] {"EC", "RSA"}) {
            try {
                KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(CryptoUtil.base64Decode(f[3])));
                r.senderKey = f[3];
            } catch (Exception e) {
                // not a key of this algorithm
            }
        }
        if (r.senderKey == null) return fail(ERR_BAD_REQUEST);
        r.status = APPROVED;
        return reply(OK, a.id, seal(a.encPub, f[1], OK));
    }

    /** Soft certificate page: GET /softcert/<username>/<hex ECDH_acc(requestId|lon|lat|fingerprint|T|SIG)>.<serial>/<key hash>. */
    private synchronized boolean softCertApprove(String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length < 2 || parts[1].indexOf('.') < 0) return false;
        String hexCipher = parts[1].substring(0, parts[1].indexOf('.'));
        for (Account a : accounts.values()) {
            if (!a.username.equals(parts[0]) || a.encPub == null) continue;
            String[] f = open(CryptoUtil.base64Encode(Utils.hex2Bytes(hexCipher)), a.encPub, a.signPub, 5);
            Request r = f == null ? null : pending(a, f[0], SOFT_CERT);
            if (r != null) {
                r.status = APPROVED;
                r.location = f[1] + "," + f[2];
                return true;
            }
        }
        return false;
    }

    private Request pending(Account a, String requestId, String method) {
        Request r = requests.get(requestId);
        return r != null && r.accountId.equals(a.id) && r.method.equals(method) && PENDING.equals(r.status) ? r : null;
    }

    // ---- OTP tokens ---------------------------------------------------------------------------------------------

    /** ECDH_acc(T|clientMs|pin|ACCID|SIG) -> serial|gap|sign|csv|cr|seedHex|random. */
    private String getOtp(Account a, String req) throws Exception {
        if (a == null || a.encPub == null) return fail(ERR_ACCOUNT);
        String[] f = open(req, a.encPub, a.signPub, 4);
        if (f == null) return fail(ERR_SIGNATURE);
        if (a.token == null) a.token = newToken();
        Token t = a.token;
        return reply(OK, a.id, seal(a.encPub, f[2], t.serial + "|" + TIME_GAP + "|" + SIGN_SUITE + "|" + CSV_SUITE + "|"
                + CR_SUITE + "|" + Utils.byte2Hex(t.seed) + "|" + t.randomData));
    }

    /** ECDH_acc(T|pin|ACCID|serial|random|crOtp|SIG): the OCRA over the token's random data activates it. */
    private String activateOtp(Account a, String req) throws Exception {
        String[] f = tokenRequest(a, req, 6);
        if (f == null) return fail(ERR_SIGNATURE);
        if (!f[3].equals(a.token.serial) || !f[4].equals(a.token.randomData)) return fail(ERR_BAD_REQUEST);
        if (!checkOcra(a.token, f[4], f[5])) return fail(ERR_OTP);
        a.token.status = 1;
        return reply(OK, a.id, seal(a.encPub, f[1], OK));
    }

    /** ECDH_acc(T|clientMs|pin|ACCID|serial|SIG) -> serial|status (1 active, 0 not yet activated). */
    private String otpStatus(Account a, String req) throws Exception {
        String[] f = tokenRequest(a, req, 5);
        if (f == null) return fail(ERR_SIGNATURE);
        return reply(OK, a.id, seal(a.encPub, f[2], a.token.serial + "|" + a.token.status));
    }

    /** ECDH_acc(T|pin|ACCID|serial|TOTP(now-gap)|TOTP(now)|SIG): finds the two consecutive TOTPs, keeps the drift. */
    private String syncOtp(Account a, String req) throws Exception {
        String[] f = tokenRequest(a, req, 6);
        if (f == null) return fail(ERR_SIGNATURE);
        if (!f[3].equals(a.token.serial)) return fail(ERR_BAD_REQUEST);
        long step = System.currentTimeMillis() / 1000 / TIME_GAP;
        for (int d = -10; d <= 10; d++) {
            if (totp(a.token.seed, step + d - 1).equals(f[4]) && totp(a.token.seed, step + d).equals(f[5])) {
                a.token.drift = d;
                return reply(OK, a.id, seal(a.encPub, f[1], OK));
            }
        }
        return fail(ERR_OTP);
    }

    /** ECDH_acc(T|pin|ACCID|serial|SIG) -> a new challenge (the token's random data for its next activation). */
    private String otpChallenge(Account a, String req) throws Exception {
        String[] f = tokenRequest(a, req, 4);
        if (f == null) return fail(ERR_SIGNATURE);
        if (!f[3].equals(a.token.serial)) return fail(ERR_BAD_REQUEST);
        a.token.randomData = digits(6);
        return reply(OK, a.id, seal(a.encPub, f[1], a.token.randomData));
    }

    private String[] tokenRequest(Account a, String req, int n) throws Exception {
        return a == null || a.encPub == null || a.token == null ? null : open(req, a.encPub, a.signPub, n);
    }

    private Token newToken() {
        Token t = new Token();
        t.serial = "QV" + digits(8);
        t.seed = new byte[20];
        random.nextBytes(t.seed);
        t.randomData = digits(6);
        return t;
    }

    private boolean checkOcra(Token t, String challenge, String otp) throws Exception {
        long step = System.currentTimeMillis() / 1000 / 60;
        for (long s = step - 1; s <= step + 1; s++) if (ocra(CR_SUITE, t.seed, challenge, s).equals(otp)) return true;
        return false;
    }

    /** RFC 6287 OCRA for suites with a numeric question and a time step (the suites this server hands out). */
    static String ocra(String suite, byte[] seed, String question, long timeStep) throws Exception {
        // Only the suite's hash, its digit count and whether it has a T input are read. The
        // counter, PIN-hash and session inputs that RFC 6287 allows (C, P, S) are never written,
        // and the question is always read as decimal, as for QN. Suites with those inputs, or with
        // QA or QH questions, therefore give values other than the RFC's.
        String[] parts = suite.split(":");
        Matcher m = Pattern.compile("HOTP-(SHA\\d+)-(\\d+)").matcher(parts[1]);
        m.find();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(suite.getBytes(StandardCharsets.US_ASCII));
        in.write(0);
        StringBuilder q = new StringBuilder(new BigInteger(question, 10).toString(16).toUpperCase());
        while (q.length() < 256) q.append('0');
        in.write(Utils.hex2Bytes(q.toString()));
        if (parts[2].contains("T")) in.write(ByteBuffer.allocate(8).putLong(timeStep).array());
        return truncate(CryptoUtil.hmac("Hmac" + m.group(1), seed, in.toByteArray()), Integer.parseInt(m.group(2)));
    }

    /** RFC 6238 TOTP with the CR suite's algorithm and digits (HMAC-SHA1, 6) and the token's time step. */
    static String totp(byte[] seed, long step) throws Exception {
        return truncate(CryptoUtil.hmac("HmacSHA1", seed, ByteBuffer.allocate(8).putLong(step).array()), 6);
    }

    private static String truncate(byte[] h, int digits) {
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        String s = Integer.toString(bin % (int) Math.pow(10, digits));
        while (s.length() < digits) s = "0" + s;
        return s;
    }

    // ---- envelopes ----------------------------------------------------------------------------------------------

    /** Opens b64(ECDH(F1|..|Fn|b64 SIG(F1|..|Fn)[|IK])) with the client's keys; null unless it decrypts and verifies. */
    private String[] open(String request, String encPub, String signPub, int n) {
        try {
            String[] f = split(new String(CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(request), encPub, encKey), StandardCharsets.UTF_8));
            if (f.length < n + 1) return null;
            String[] fields = Arrays.copyOf(f, n);
            return verify(signPub, String.join("|", fields), f[n]) ? fields : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean verify(String publicKey, String text, String signature) {
        try {
            return CryptoUtil.verifyEcdsa(CryptoUtil.generatePublicKey("EC", CryptoUtil.base64Decode(publicKey)),
                    text.getBytes(StandardCharsets.UTF_8), CryptoUtil.base64Decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** b64(ECDH(data|HMAC_key(data))) for the client's public encryption key. */
    private String seal(String encPub, String hmacKey, String data) throws Exception {
        String plain = data + "|" + hmac(hmacKey, data);
        return CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, plain.getBytes(StandardCharsets.UTF_8), encPub, encKey));
    }

    /** code|x|payload|b64(SSIG(code|x|payload)): every reply but server time and provisioning. */
    private String reply(String code, String x, String payload) throws Exception {
        String text = code + "|" + x + "|" + payload;
        return text + "|" + sign(text);
    }

    private String fail(String code) {
        try {
            return reply(code, "", "");
        } catch (Exception e) {
            return code + "|||";
        }
    }

    private String sign(String text) throws Exception {
        return CryptoUtil.base64Encode(CryptoUtil.signWithKey(kek, text.getBytes(StandardCharsets.UTF_8), signKey));
    }

    private static String hmac(String key, String data) throws Exception {
        return Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", (key == null ? "" : key).getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The device registered under an HID, or a new one; the same serial may be sent as "" by one call and
     *  "unknown" by another (Build.getSerial vs Build.SERIAL), so sealed device calls also try every device. */
    private Device device(String serial, String encPub, String signPub) {
        Device d = devices.get(serial == null ? "" : serial);
        if (d != null && d.encPub.equals(encPub) && d.signPub.equals(signPub)) return d;
        d = new Device();
        d.serial = serial == null ? "" : serial;
        d.encPub = encPub;
        d.signPub = signPub;
        devices.put(d.serial, d);
        return d;
    }

    private List<Device> candidates(String hid) {
        List<Device> list = new ArrayList<>();
        if (devices.containsKey(hid)) list.add(devices.get(hid));
        for (Device d : devices.values()) if (!list.contains(d)) list.add(d);
        for (Account a : accounts.values()) if (a.device != null && !list.contains(a.device)) list.add(a.device);
        return list;
    }

    private static String[] split(String s) { return s.split(Pattern.quote("|"), -1); }

    private static String text(String b64) { return new String(CryptoUtil.base64Decode(b64), StandardCharsets.UTF_8); }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Utils.byte2Hex(b);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    // ---- start command ------------------------------------------------------------------------------------------

    /**
     * Starts the server on localhost (port argument or -Dauthserver.port, default 18443) and reads operator commands from stdin:
     * provision USER | offline PIN | request ACCOUNT_ID CR|SOFT_CERT|QR|AUDIO_PASS|MOBILE_PKI | status REQUEST_ID |
     * remove ACCOUNT_ID | destroy ACCOUNT_ID | accounts | quit.
     */
    public static void main(String[] args) throws Exception {
        AuthServer server = new AuthServer();
        String url = server.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("authserver.port", DEFAULT_PORT));
        System.out.println("Stand-in authentication server at " + url + " (web service " + url + "/quavevia, soft cert " + url + "/softcert/)");
        System.out.println("Commands: provision USER | offline PIN | request ACCOUNT_ID METHOD | status REQUEST_ID | remove ACCOUNT_ID"
                + " | destroy ACCOUNT_ID | accounts | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("provision") && w.length == 2) {
                    Provisioning p = server.createProvisioning(w[1]);
                    System.out.println("account " + p.accountId + " code " + p.code + "\nQR text: " + p.qrText);
                } else if (w[0].equals("offline") && w.length == 2) {
                    System.out.println("activation code " + server.createOfflineActivationCode(w[1]));
                } else if (w[0].equals("request") && w.length == 3) {
                    Request r = server.createRequest(w[1], w[2]);
                    System.out.println("request " + r.id + " push data " + r.pushData + (r.qrText != null ? "\nQR text: " + r.qrText : ""));
                } else if (w[0].equals("remove") && w.length == 2) {
                    System.out.println("push data " + server.removeAccount(w[1]));
                } else if (w[0].equals("destroy") && w.length == 2) {
                    System.out.println("push data " + server.destroyDevice(w[1]));
                } else if (w[0].equals("status") && w.length == 2) {
                    System.out.println(server.status(w[1]));
                } else if (w[0].equals("accounts")) {
                    synchronized (server) {
                        for (Account a : server.accounts.values())
                            System.out.println(a.id + " " + a.username + (a.bound ? " bound" : " not bound") + (a.token != null ? " token " + a.token.serial : ""));
                    }
                } else if (w[0].equals("quit")) {
                    break;
                } else if (!w[0].isEmpty()) {
                    System.out.println("?");
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        if (line == null) new CountDownLatch(1).await();
        server.stop();
        System.exit(0);
    }
}
