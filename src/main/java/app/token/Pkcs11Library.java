/*
 * Loads the native token library once when the class initializes, records success in loaded, and
 * holds the PKCS#11 connection that all callers share.
 */
package app.token;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

public class Pkcs11Library {
    static {
        try {
            System.loadLibrary("AudioPass2003");
            loaded = true;
        } catch (UnsatisfiedLinkError ule) {
            loaded = false;
        }
    }

    static public boolean loaded;

    public static PKCS11 pkcs11 = null;

    // set once the PKCS#11 module has been connected
    public boolean sessionOpen = false;
}
