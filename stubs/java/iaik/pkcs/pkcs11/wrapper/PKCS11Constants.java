// Stand-in for the IAIK PKCS#11 wrapper's constants (values of the PKCS#11 standard).
package iaik.pkcs.pkcs11.wrapper;

/**
 * Only the constants that the app and the software token use are declared here, although the IAIK
 * interface declares the whole PKCS#11 set.
 */
public interface PKCS11Constants {
    long CKR_FUNCTION_FAILED = 0x6L;
    long CKR_SLOT_ID_INVALID = 0x3L;
    long CKR_ATTRIBUTE_TYPE_INVALID = 0x12L;
    long CKR_KEY_HANDLE_INVALID = 0x60L;
    long CKR_MECHANISM_INVALID = 0x70L;
    long CKR_OBJECT_HANDLE_INVALID = 0x82L;
    long CKR_OPERATION_ACTIVE = 0x90L;
    long CKR_OPERATION_NOT_INITIALIZED = 0x91L;
    long CKR_PIN_INCORRECT = 0xA0L;
    long CKR_SESSION_HANDLE_INVALID = 0xB3L;
    long CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0xB4L;
    long CKR_USER_ALREADY_LOGGED_IN = 0x100L;
    long CKR_USER_NOT_LOGGED_IN = 0x101L;
    long CKR_USER_TYPE_INVALID = 0x103L;
    long CKR_CRYPTOKI_NOT_INITIALIZED = 0x190L;
    long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;

    long CKF_RW_SESSION = 0x2L;
    long CKF_SERIAL_SESSION = 0x4L;

    long CKA_CLASS = 0x0L;
    long CKA_TOKEN = 0x1L;
    long CKA_PRIVATE = 0x2L;
    long CKA_VALUE = 0x11L;
    long CKA_ID = 0x102L;

    long CKO_CERTIFICATE = 0x1L;
    long CKO_PRIVATE_KEY = 0x3L;

    long CKU_USER = 0x1L;

    long CKM_MD2_RSA_PKCS = 0x4L;
    long CKM_MD5_RSA_PKCS = 0x5L;
    long CKM_SHA1_RSA_PKCS = 0x6L;
}
