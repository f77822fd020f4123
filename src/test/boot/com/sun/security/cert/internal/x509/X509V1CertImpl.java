// Test runtime only: the JDK class behind javax.security.cert.X509Certificate.getInstance, which
// JDK 17 no longer ships (Android still serves that API). Put on the boot class path by pom.xml;
// it reads the certificate with java.security.cert.
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * Answers the javax.security.cert API by delegating each call to a parsed java.security.cert
 * certificate. Each checked java exception is rethrown as its javax namesake, carrying only the
 * original message.
 */
public class X509V1CertImpl extends X509Certificate {
    /**
     * Set once by the constructor; every accessor below reads from it.
     */
    private final java.security.cert.X509Certificate c;

    public X509V1CertImpl(byte[] der) throws CertificateException {
        // A byte array is parsed through the stream constructor, so both entry points share one
        // parse path.
        this(new ByteArrayInputStream(der));
    }

    public X509V1CertImpl(InputStream in) throws CertificateException {
        try {
            // The X.509 factory accepts DER or PEM input. A parse failure reaches the caller as
            // the javax CertificateException, with the message but not the cause.
            c = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            // Returns the encoded form of the wrapped certificate, so it matches the bytes that
            // were parsed.
            return c.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        // A null provider makes the two-argument form use the default provider.
        verify(key, null);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        try {
            // Null selects verify(key) with the default provider. Any other name is passed
            // through, and an unknown one raises NoSuchProviderException unchanged.
            if (sigProvider == null) {
                c.verify(key);
            } else {
                c.verify(key, sigProvider);
            }
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public String toString() {
        return c.toString();
    }

    public PublicKey getPublicKey() {
        return c.getPublicKey();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Checks against the current time.
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            c.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            // Each java subtype maps to its javax namesake, so callers can still tell an expired
            // certificate from one not yet valid.
            throw new CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new CertificateNotYetValidException(e.getMessage());
        }
    }

    public int getVersion() {
        // The java API numbers versions 1 to 3, while this one returns the encoded value 0 to 2,
        // so a v3 certificate gives 2.
        return c.getVersion() - 1;
    }

    public BigInteger getSerialNumber() {
        return c.getSerialNumber();
    }

    public Principal getIssuerDN() {
        return c.getIssuerDN();
    }

    public Principal getSubjectDN() {
        return c.getSubjectDN();
    }

    public Date getNotBefore() {
        return c.getNotBefore();
    }

    public Date getNotAfter() {
        return c.getNotAfter();
    }

    public String getSigAlgName() {
        return c.getSigAlgName();
    }

    public String getSigAlgOID() {
        return c.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        // Passes through whatever the wrapped certificate gives, which is null when the signature
        // algorithm has no parameters.
        return c.getSigAlgParams();
    }
}
