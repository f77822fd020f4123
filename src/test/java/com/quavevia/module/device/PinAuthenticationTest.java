/*
 * Covers the two device authenticators. The PIN one has a 32-byte KEK only once a PIN is set, and
 * counts down remaining tries on a wrong PIN. Restored from its stored key info, it accepts the
 * right PIN, resets the tries to the limit and gives the same KEK. The fingerprint one is set up
 * through its callback with a cipher from initCipher; after a failed setPin it must be set up
 * again before it authenticates.
 */
package com.quavevia.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinAuthenticationTest {

	@Test
	public void pinSetThenChecked() {
		PinAuthentication pin = new PinAuthentication();
		assertNull(pin.getKek());
		assertTrue(pin.setPin("123456"));
		assertEquals(32, pin.getKek().length);
		// Set after setPin; the wrong PIN below takes the count from 3 to 2.
		pin.setRemainingTry(3);

		assertFalse(pin.authenticate("654321"));
		assertEquals(2, pin.getRemainingTry());

		// A fresh object restored from the stored check value, as after a restart.
		PinAuthentication restored = new PinAuthentication();
		restored.setKeyInfo(pin.getKeyInfo());
		// A limit of 9 with 2 remaining shows that a success sets the count back to the limit,
		// giving 9.
		restored.setTryLimit(9);
		restored.setRemainingTry(2);
		assertTrue(restored.authenticate("123456"));
		assertEquals(9, restored.getRemainingTry());
		// Key info plus the PIN alone rebuild the same KEK, so data wrapped before a restart can
		// still be opened.
		assertTrue(java.util.Arrays.equals(pin.getKek(), restored.getKek()));
	}

	/** A failed PIN set revokes a set-up fingerprint key; the key is then set up afresh. */
	@Test
	public void fingerprintKeySetUpAgainAfterARevokingFailure() throws Exception {
		FingerprintAuthentication key = new FingerprintAuthentication();
		FingerprintAuthentication.FingerprintBiometricCallback callback = new FingerprintAuthentication.FingerprintBiometricCallback() {
			// Any error reported during set-up fails the test with its message.
			public void onError(int errorCode, CharSequence errString) { fail(errString.toString()); }
			public void onAuthentication(FingerprintAuthentication fingerprintAuthentication) { }
		};
		key.onFingerprintAuthentication(key.initCipher("123456"), null, callback);
		assertFalse(key.setPin("123456"));

		// A new cipher is made for each call rather than one being reused.
		key.onFingerprintAuthentication(key.initCipher("123456"), null, callback);
		assertTrue(key.authenticate(key.initCipher("123456")));
		assertEquals(32, key.getKek().length);
	}
}
