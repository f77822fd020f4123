// Stand-in for the IAIK PKCS#11 wrapper's exception: a PKCS#11 call returned the CKR_ code errorCode.
package iaik.pkcs.pkcs11.wrapper;

public class PKCS11Exception extends Exception {
    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super(String.format("CKR 0x%08X", errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
