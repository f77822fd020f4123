// Stand-in for the IAIK PKCS#11 wrapper's attribute: type and value (Boolean, Long or byte[]).
package iaik.pkcs.pkcs11.wrapper;

public class CK_ATTRIBUTE {
    public long type;
    public Object pValue;
}
