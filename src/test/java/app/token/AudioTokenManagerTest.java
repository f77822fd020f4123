/*
 * Drives the singleton token manager through one session over the PKCS#11 wrapper: open, a
 * rejected login, certificate loading, a user-PIN login, signing and close. Each signature is
 * verified with the JDK's Signature against the public key of the single certificate found. The
 * calls must come in this order, because the usable key depends on the login state.
 */
package app.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.wrapper.PKCS11Implementation;

import java.security.Signature;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioTokenManagerTest {

    @Test
    public void signsWithTheTokenKeyOnlyAfterLogin() throws Exception {
        AudioTokenManager tm = AudioTokenManager.getInstance();
        assertTrue(Pkcs11Library.loaded);
        assertEquals(0, tm.openSession(RuntimeEnvironment.getApplication()));
        // openSession and login report 0 on success. A wrong PIN gives a nonzero code (21003 here)
        // instead of throwing.
        assertEquals(21003, tm.login("00000000"));
        // the certificate is public, the private key shows only after login
        assertTrue(tm.loadCertificates());
        assertFalse(tm.hasUsableCertificate());
        assertEquals(0, tm.login(PKCS11Implementation.USER_PIN));
        assertTrue(tm.loadCertificates());
        List<TokenCertificate> certs = tm.getCertificates();
        assertEquals(1, certs.size());
        TokenCertificate tc = certs.get(0);
        assertTrue(tc.hasHandle() && tc.hasCertificate());
        assertEquals("CN=Software Token User", tc.toString());

        byte[] data = "request random string".getBytes();
        // The loop index is passed to sign as the algorithm selector, so this array must stay in
        // the order 0 = SHA1withRSA, 1 = MD2withRSA, 2 = MD5withRSA. Reordering it makes
        // verification fail.
        String[] algorithms = {"SHA1withRSA", "MD2withRSA", "MD5withRSA"};
        for (int alg = 0; alg < algorithms.length; alg++) {
            Signature v = Signature.getInstance(algorithms[alg]);
            v.initVerify(tc.getCertificate().getPublicKey());
            v.update(data);
            assertTrue(algorithms[alg], v.verify(tm.sign(tc.getHandle(), alg, data)));
        }
        tm.closeSession();
        // Once the session is closed, sign returns null instead of throwing.
        assertEquals(null, tm.sign(tc.getHandle(), 0, data));
        // the module is started again for the next request
        assertEquals(0, tm.openSession(RuntimeEnvironment.getApplication()));
        tm.closeSession();
    }
}
