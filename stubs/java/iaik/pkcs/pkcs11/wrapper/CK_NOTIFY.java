// Stand-in for the IAIK PKCS#11 wrapper's session callback type (the app passes none).
package iaik.pkcs.pkcs11.wrapper;

public interface CK_NOTIFY {
}
