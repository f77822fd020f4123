/*
 * One token entry keyed by a PKCS#11 object ID. It holds its private key handle (0 if none) and
 * its parsed X.509 certificate (null if none). toString gives the certificate subject name, or an
 * empty string when there is no certificate.
 */
package app.token;

import javax.security.cert.X509Certificate;

public class TokenCertificate {

    private byte[] id;

    private long handle;

    private X509Certificate certificate;

    public byte[] getId() {
        return id;
    }

    public long getHandle() {
        return handle;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public boolean hasCertificate() {
        return certificate != null;
    }

    public boolean hasHandle() {
        return handle != 0;
    }

    public void setId(byte[] bytes) {
        // Stores a copy, so later changes to the caller's array do not alter the ID; a null array
        // throws NullPointerException.
        this.id = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.id, 0, bytes.length);
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        String str = "";
        if (certificate != null) {
            str = certificate.getSubjectDN().getName();
        }
        return str;
    }
}
