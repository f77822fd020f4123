// Stand-in for the IAIK PKCS#11 wrapper's module binding together with the audio token's PKCS#11
// module: a software token in one slot, holding an RSA key pair (private, shown after login) and a
// self-signed X.509 certificate for it, both made once per process, with user PIN USER_PIN.
package iaik.pkcs.pkcs11.wrapper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PKCS11Implementation implements PKCS11, PKCS11Constants {
    public static final String USER_PIN = "12345678";
    private static final long SLOT = 1;
    private static final long CERT = 1, KEY = 2;

    private static Map<Long, Map<Long, Object>> objects;
    private static PrivateKey privateKey;
    private static boolean initialized;
    private static boolean loggedIn;
    private static long nextSession = 1;
    private static final Map<Long, Session> sessions = new HashMap<>();

    private static class Session {
        List<Long> found;
        String signAlgorithm;
    }

    /**
     * modulePath is ignored. The IAIK class loads the native PKCS#11 library found at that path,
     * but every instance here shares the one in-memory token that the first construction makes.
     */
    public PKCS11Implementation(String modulePath) {
        synchronized (PKCS11Implementation.class) {
            if (objects == null) {
                makeToken();
            }
        }
    }

    private static void makeToken() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            byte[] id = new byte[8];
            new SecureRandom().nextBytes(id);
            Map<Long, Object> cert = new HashMap<>();
            cert.put(CKA_CLASS, CKO_CERTIFICATE);
            cert.put(CKA_TOKEN, Boolean.TRUE);
            cert.put(CKA_PRIVATE, Boolean.FALSE);
            cert.put(CKA_ID, id);
            cert.put(CKA_VALUE, selfSigned(kp, "Software Token User"));
            Map<Long, Object> key = new HashMap<>();
            key.put(CKA_CLASS, CKO_PRIVATE_KEY);
            key.put(CKA_TOKEN, Boolean.TRUE);
            key.put(CKA_PRIVATE, Boolean.TRUE);
            key.put(CKA_ID, id);
            objects = new HashMap<>();
            objects.put(CERT, cert);
            objects.put(KEY, key);
            privateKey = kp.getPrivate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // DER of an X.509 v1 certificate for cn, signed with SHA256withRSA by its own key
    private static byte[] selfSigned(KeyPair kp, String cn) throws Exception {
        byte[] alg = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 11}), der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 4, 3}), der(0x0C, cn.getBytes("UTF-8")))));
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, f.format(new Date(now - 86400000L)).getBytes("US-ASCII")),
                der(0x17, f.format(new Date(now + 365 * 86400000L)).getBytes("US-ASCII")));
        byte[] tbs = der(0x30, der(0x02, new BigInteger(63, new SecureRandom()).toByteArray()), alg, name, validity, name,
                kp.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        return der(0x30, tbs, alg, der(0x03, new byte[] {0}, s.sign()));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.size();
        if (n < 0x80) {
            out.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }

    private static Session session(long h) throws PKCS11Exception {
        if (!initialized) {
            throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
        }
        Session s = sessions.get(h);
        if (s == null) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        }
        return s;
    }

    // private objects are seen only after login
    private static Map<Long, Object> object(long h) {
        Map<Long, Object> o = objects.get(h);
        return o == null || (Boolean.TRUE.equals(o.get(CKA_PRIVATE)) && !loggedIn) ? null : o;
    }

    /**
     * initArgs is ignored, so any locking callbacks or flags a caller passes in
     * CK_C_INITIALIZE_ARGS have no effect here.
     */
    public void C_Initialize(Object initArgs) throws PKCS11Exception {
        synchronized (PKCS11Implementation.class) {
            if (initialized) {
                throw new PKCS11Exception(CKR_CRYPTOKI_ALREADY_INITIALIZED);
            }
            initialized = true;
        }
    }

    public void C_Finalize(Object reserved) throws PKCS11Exception {
        synchronized (PKCS11Implementation.class) {
            if (!initialized) {
                throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
            }
            sessions.clear();
            loggedIn = false;
            initialized = false;
        }
    }

    /**
     * tokenPresent is ignored. The single slot always reports its token, so true and false both
     * give the same one-element list.
     */
    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        if (!initialized) {
            throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
        }
        return new long[] {SLOT};
    }

    /**
     * application and notify are ignored, so no notification callback is ever made. The
     * CKF_RW_SESSION flag is neither required nor kept.
     */
    public long C_OpenSession(long slotID, long flags, Object application, CK_NOTIFY notify) throws PKCS11Exception {
        synchronized (PKCS11Implementation.class) {
            if (!initialized) {
                throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
            }
            if (slotID != SLOT) {
                throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
            }
            if ((flags & CKF_SERIAL_SESSION) == 0) {
                throw new PKCS11Exception(CKR_SESSION_PARALLEL_NOT_SUPPORTED);
            }
            sessions.put(nextSession, new Session());
            return nextSession++;
        }
    }

    public void C_CloseSession(long session) throws PKCS11Exception {
        synchronized (PKCS11Implementation.class) {
            session(session);
            sessions.remove(session);
            if (sessions.isEmpty()) {
                loggedIn = false;
            }
        }
    }

    public void C_Login(long session, long userType, char[] pin) throws PKCS11Exception {
        synchronized (PKCS11Implementation.class) {
            session(session);
            // Only CKU_USER is accepted. PKCS#11 also defines the security officer, CKU_SO, and
            // the standard allows that login, but this token refuses it with
            // CKR_USER_TYPE_INVALID.
            if (userType != CKU_USER) {
                throw new PKCS11Exception(CKR_USER_TYPE_INVALID);
            }
            if (loggedIn) {
                throw new PKCS11Exception(CKR_USER_ALREADY_LOGGED_IN);
            }
            if (pin == null || !Arrays.equals(pin, USER_PIN.toCharArray())) {
                throw new PKCS11Exception(CKR_PIN_INCORRECT);
            }
            loggedIn = true;
        }
    }

    public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        Session s = session(session);
        if (s.found != null) {
            throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
        }
        s.found = new ArrayList<>();
        for (Long h : objects.keySet()) {
            Map<Long, Object> o = object(h);
            boolean match = o != null;
            for (int i = 0; match && template != null && i < template.length; i++) {
                Object v = o.get(template[i].type);
                match = v instanceof byte[] && template[i].pValue instanceof byte[]
                        ? Arrays.equals((byte[]) v, (byte[]) template[i].pValue) : v != null && v.equals(template[i].pValue);
            }
            if (match) {
                s.found.add(h);
            }
        }
    }

    public long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception {
        Session s = session(session);
        if (s.found == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        int n = (int) Math.min(maxCount, s.found.size());
        long[] out = new long[n];
        for (int i = 0; i < n; i++) {
            out[i] = s.found.remove(0);
        }
        return out;
    }

    public void C_FindObjectsFinal(long session) throws PKCS11Exception {
        Session s = session(session);
        if (s.found == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        s.found = null;
    }

    public void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        session(session);
        Map<Long, Object> o = object(object);
        if (o == null) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }
        boolean missing = false;
        for (CK_ATTRIBUTE a : template) {
            Object v = o.get(a.type);
            a.pValue = v instanceof byte[] ? ((byte[]) v).clone() : v;
            missing |= v == null;
        }
        if (missing) {
            throw new PKCS11Exception(CKR_ATTRIBUTE_TYPE_INVALID);
        }
    }

    /**
     * mechanism.pParameter is ignored, and only the three digest-and-sign RSA mechanisms below are
     * known. Any other, including raw CKM_RSA_PKCS, gives CKR_MECHANISM_INVALID here, even though
     * a PKCS#11 token may offer it.
     */
    public void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
        Session s = session(session);
        if (s.signAlgorithm != null) {
            throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
        }
        if (!loggedIn) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        if (key != KEY) {
            throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID);
        }
        if (mechanism.mechanism == CKM_SHA1_RSA_PKCS) {
            s.signAlgorithm = "SHA1withRSA";
        } else if (mechanism.mechanism == CKM_MD5_RSA_PKCS) {
            s.signAlgorithm = "MD5withRSA";
        } else if (mechanism.mechanism == CKM_MD2_RSA_PKCS) {
            s.signAlgorithm = "MD2withRSA";
        } else {
            throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        }
    }

    public byte[] C_Sign(long session, byte[] data) throws PKCS11Exception {
        Session s = session(session);
        if (s.signAlgorithm == null) {
            throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        }
        try {
            Signature sig = Signature.getInstance(s.signAlgorithm);
            sig.initSign(privateKey);
            sig.update(data);
            return sig.sign();
        } catch (Exception e) {
            throw new PKCS11Exception(CKR_FUNCTION_FAILED);
        } finally {
            s.signAlgorithm = null;
        }
    }

    // the software token holds nothing native to release
    public void finalize() throws Throwable {
    }
}
