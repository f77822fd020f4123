// Stand-in for the IAIK PKCS#11 wrapper's module loader: every module path gives the software
// token of PKCS11Implementation.
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

public class PKCS11Connector {
    public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath) throws IOException {
        return new PKCS11Implementation(pkcs11ModulePath);
    }
}
