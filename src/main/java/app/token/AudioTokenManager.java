/*
 * Drives a PKCS#11 token module through one shared manager. openSession connects and initializes
 * the module loaded by Pkcs11Library and opens a session on the first slot with a token.
 * loadCertificates lists the token's objects and pairs certificates with private keys by ID, login
 * presents the user PIN, sign signs with a paired key, and closeSession ends the session and
 * finalizes the module. The module connection sits in Pkcs11Library's static fields; the session
 * handle and certificate list sit here. Results: 0 success, 21001 module or session not opened,
 * 21002 no slot, 21003 login failed.
 */
package app.token;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import cfca.mobile.keydevice.AudioToken;

import com.quavevia.module.log.Logger;

import drarivia.key.audio.sdk.AudioKeyExcep;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import logging.AppLog;
import util.ContextUtil;

public class AudioTokenManager {

    /**
     * Created lazily by getInstance with no locking, so every caller shares one manager and its
     * session.
     */
    private static AudioTokenManager instance = null;

    /**
     * Null until the first openSession. closeSession, loadCertificates, login and sign read its
     * sessionOpen flag, so openSession must be called before them.
     */
    private Pkcs11Library library = null;

    /**
     * Null until loadCertificates first runs, which getCertificates and hasUsableCertificate rely
     * on.
     */
    private ArrayList<TokenCertificate> certificates = null;

    /**
     * Handle of the open PKCS#11 session, or 0 when opening failed; every session call below
     * passes it.
     */
    private long sessionHandle = 0;

    public static AudioTokenManager getInstance() {
        if (instance == null) {
            instance = new AudioTokenManager();
        }
        return instance;
    }

    private AudioTokenManager() {

    }

    /**
     * 21001 covers a null context, a native library that did not load, a failed connect or
     * initialize, and a session that could not be opened.
     */
    public int openSession(Context context) {
        if (library == null) {
            library = new Pkcs11Library();
        }
        boolean opened = false;
        if (context != null) {
            try {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (Pkcs11Library.loaded) {
                    AudioToken.initAudioToken(context);
                    // The connection is static and reused across calls. closeSession clears it,
                    // forcing a new connect to the module file under lib in the app's data
                    // directory.
                    if (Pkcs11Library.pkcs11 == null) {
                        Pkcs11Library.pkcs11 = PKCS11Connector.connectToPKCS11Module(applicationInfo.dataDir
                                + "/lib/libAudioPass2003.so");
                    }
                    library.sessionOpen = true;
                    opened = true;
                }
            } catch (UnsatisfiedLinkError e) {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, "Library not found");
            } catch (IOException e) {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, "Unable connect to pkcs11 module");
            } catch (AudioKeyExcep e) {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
            }
            if (opened) {
                try {
                    Pkcs11Library.pkcs11.C_Initialize(null);
                } catch (PKCS11Exception e) {
                    // an already initialized module can be used as it is
                    if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                        AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
                        opened = false;
                    }
                }
            }
        }
        if (!opened) {
            // module could not be opened
            return 21001;
        }
        long slots[] = null;
        PKCS11 pkcs11 = Pkcs11Library.pkcs11;
        if (Pkcs11Library.loaded && library.sessionOpen && pkcs11 != null) {
            try {
                // With true, only slots that currently hold a token are listed. A PKCS11Exception
                // leaves slots null, which ends in 21002.
                slots = pkcs11.C_GetSlotList(true);
            } catch (PKCS11Exception e) {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
            }
        } else {
            AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
        }
        if (slots != null && slots.length > 0) {
            long handle;
            try {
                pkcs11 = Pkcs11Library.pkcs11;
                if (Pkcs11Library.loaded && library.sessionOpen && pkcs11 != null) {
                    // Only the first listed slot is used, opened as a serial read-write session
                    // with no notification callback.
                    handle = pkcs11.C_OpenSession(slots[0],
                            PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
                } else {
                    AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
                    handle = 0;
                }
            } catch (PKCS11Exception e) {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
                handle = 0;
            }
            sessionHandle = handle;
        } else {
            // no slot available
            return 21002;
        }
        if (sessionHandle == 0) {
            return 21001;
        }
        return 0;
    }

    /**
     * The close and the finalization sit in separate try blocks, so the module is still finalized
     * when closing the session throws.
     */
    public void closeSession() {
        try {
            if (Pkcs11Library.loaded && library.sessionOpen) {
                PKCS11 pkcs11 = Pkcs11Library.pkcs11;
                if (pkcs11 != null) {
                    pkcs11.C_CloseSession(sessionHandle);
                } else {
                    AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
                }
            } else {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
            }
        } catch (PKCS11Exception e) {
        }
        try {
            if (Pkcs11Library.loaded && library.sessionOpen) {
                PKCS11 pkcs11 = Pkcs11Library.pkcs11;
                if (pkcs11 != null) {
                    pkcs11.C_Finalize(null);
                    // After finalizing, the static connection is dropped and sessionOpen is
                    // cleared. The next openSession therefore reconnects and reinitializes, and
                    // the other calls report the library as unavailable until then.
                    Pkcs11Library.pkcs11.finalize();
                    Pkcs11Library.pkcs11 = null;
                    library.sessionOpen = false;
                    AudioToken.moduelFinish();
                }
            }
        } catch (PKCS11Exception e) {
            AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
        } catch (Throwable e) {
            AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
        }
    }

    /**
     * Rebuilds the list from the token's objects, fetching one object per C_FindObjects call. It
     * returns true when at least one entry was collected, even an entry with neither a certificate
     * nor a key handle. A module failure leaves the list empty or partial.
     */
    public boolean loadCertificates() {
        ArrayList<TokenCertificate> tcList = new ArrayList<>();
        if (Pkcs11Library.loaded && library.sessionOpen && Pkcs11Library.pkcs11 != null) {
            // search all objects stored on the token
            CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
            template[0] = new CK_ATTRIBUTE();
            // Matching CKA_TOKEN true selects objects stored on the token rather than session
            // objects.
            template[0].type = PKCS11Constants.CKA_TOKEN;
            template[0].pValue = Boolean.TRUE;
            try {
                Pkcs11Library.pkcs11.C_FindObjectsInit(sessionHandle, template);
                // every PKCS#11 call in the loop handles its own errors
                while (true) {
                    long[] hobjs;
                    try {
                        hobjs = Pkcs11Library.pkcs11.C_FindObjects(sessionHandle, 1);
                    } catch (PKCS11Exception e) {
                        AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
                        try {
                            Pkcs11Library.pkcs11.C_FindObjectsFinal(sessionHandle);
                        } catch (PKCS11Exception e2) {
                        }
                        break;
                    }
                    // A lookup that returns no object means the search is exhausted, so the search
                    // is closed with C_FindObjectsFinal.
                    if (hobjs == null || hobjs.length != 1) {
                        try {
                            Pkcs11Library.pkcs11.C_FindObjectsFinal(sessionHandle);
                        } catch (PKCS11Exception e) {
                        }
                        break;
                    }
                    CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[2];
                    attrs[0] = new CK_ATTRIBUTE();
                    attrs[0].type = PKCS11Constants.CKA_CLASS;
                    attrs[0].pValue = null;
                    attrs[1] = new CK_ATTRIBUTE();
                    attrs[1].type = PKCS11Constants.CKA_ID;
                    attrs[1].pValue = null;
                    // 获取该对象以下证书类属性数据
                    CK_ATTRIBUTE[] cers = new CK_ATTRIBUTE[1];
                    cers[0] = new CK_ATTRIBUTE();
                    cers[0].type = PKCS11Constants.CKA_VALUE;
                    cers[0].pValue = null;
                    try {
                        // 获取该对象以上两个类属性数据
                        Pkcs11Library.pkcs11.C_GetAttributeValue(sessionHandle, hobjs[0], attrs);
                    } catch (PKCS11Exception e) {
                        AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
                        // An object whose attributes cannot be read is skipped, and the search
                        // moves on to the next object.
                        continue;
                    }
                    // Objects without a class or an ID cannot be paired and are skipped.
                    if (attrs[0].pValue == null || attrs[1].pValue == null) {
                        continue;
                    }
                    Long objectType = (Long) attrs[0].pValue;
                    TokenCertificate tc = null;
                    byte[] id = (byte[]) attrs[1].pValue;
                    // Entries are grouped by the content of CKA_ID. A certificate and a private
                    // key that share an ID, say {0x01}, end up in one TokenCertificate holding
                    // both the certificate and the key handle.
                    if (Pkcs11Library.loaded && library.sessionOpen && Pkcs11Library.pkcs11 != null) {
                        if (tcList.size() > 0) {
                            for (TokenCertificate tc2 : tcList) {
                                if (Arrays.equals(tc2.getId(), id)) {
                                    tc = tc2;
                                    break;
                                }
                            }
                        }
                    } else {
                        AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
                    }
                    // Any object with an unseen ID adds an entry, whatever its class, so other
                    // object classes can add entries that hold only an ID.
                    if (tc == null) {
                        tc = new TokenCertificate();
                        tc.setId((byte[]) attrs[1].pValue);
                        tcList.add(tc);
                    }
                    // The Long class value is unboxed for the comparison. A certificate whose
                    // value is empty, unreadable or not parseable as X.509 leaves the entry
                    // without a certificate.
                    if (objectType == PKCS11Constants.CKO_CERTIFICATE) {
                        try {
                            Pkcs11Library.pkcs11.C_GetAttributeValue(sessionHandle, hobjs[0], cers);
                            if (cers[0].pValue != null && ((byte[]) cers[0].pValue).length > 0) {
                                tc.setCertificate(X509Certificate.getInstance((byte[]) cers[0].pValue));
                            }
                        } catch (PKCS11Exception | CertificateException e) {
                            //can not get certificate, do nothing
                        }
                    } else if (objectType == PKCS11Constants.CKO_PRIVATE_KEY) {
                        // This object handle is what sign later expects as privateHandle.
                        tc.setHandle(hobjs[0]);
                    }
                }
            } catch (PKCS11Exception e) {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
            }
        } else {
            AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
        }
        // The list is replaced even when loading failed, so a failed load leaves no stale entries.
        certificates = tcList;
        return certificates.size() > 0;
    }

    public ArrayList<TokenCertificate> getCertificates() {
        // Returns a new list, so callers cannot change the manager's list, though the
        // TokenCertificate objects are shared.
        return new ArrayList<>(certificates);
    }

    /**
     * Usable means an entry has both a private key handle and a parsed certificate, the pair that
     * sign needs.
     */
    public boolean hasUsableCertificate() {
        for (TokenCertificate tc : certificates) {
            if (tc.hasHandle() && tc.hasCertificate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in as the normal user (CKU_USER). It returns 0 only when C_Login completes without
     * error, and 21003 for a null PIN, an unavailable module or a rejected login.
     */
    public int login(String pin) {
        boolean loggedIn = false;
        try {
            if (Pkcs11Library.loaded && library.sessionOpen) {
                PKCS11 pkcs11 = Pkcs11Library.pkcs11;
                if (pkcs11 != null) {
                    if (pin != null) {
                        pkcs11.C_Login(sessionHandle, PKCS11Constants.CKU_USER, pin.toCharArray());
                        loggedIn = true;
                    } else {
                        AppLog.log(Logger.ERROR, Pkcs11Library.class, "Invalid parameter");
                    }
                } else {
                    AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
                }
            } else {
                AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
            }
        } catch (PKCS11Exception e) {
            AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
        }
        if (loggedIn) {
            return 0;
        } else {
            // authentication failed
            return 21003;
        }
    }

    /**
     * Signs data in one C_SignInit and C_Sign pass with a private key handle from
     * loadCertificates, returning the signature or null on any failure. signAlgorithm 0 selects
     * SHA-1, 1 selects MD2 and 2 selects MD5, each with RSA PKCS#1; any other value leaves the
     * mechanism field at its default.
     */
    public byte[] sign(long privateHandle, int signAlgorithm, byte[] data) {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.pParameter = null;
        if (Pkcs11Library.loaded && library.sessionOpen) {
            PKCS11 pkcs11 = Pkcs11Library.pkcs11;
            if (pkcs11 != null) {
                if (signAlgorithm == 0) {
                    mechanism.mechanism = PKCS11Constants.CKM_SHA1_RSA_PKCS;
                } else if (signAlgorithm == 1) {
                    mechanism.mechanism = PKCS11Constants.CKM_MD2_RSA_PKCS;
                } else if (signAlgorithm == 2) {
                    mechanism.mechanism = PKCS11Constants.CKM_MD5_RSA_PKCS;
                }
                try {
                    pkcs11.C_SignInit(sessionHandle, mechanism, privateHandle);
                    return Pkcs11Library.pkcs11.C_Sign(sessionHandle, data);
                } catch (PKCS11Exception e) {
                    AppLog.log(Logger.ERROR, Pkcs11Library.class, ContextUtil.getExceptionMessage(e));
                    return null;
                }
            }
        }
        AppLog.log(Logger.ERROR, Pkcs11Library.class, "Failed load library file");
        return null;
    }
}
