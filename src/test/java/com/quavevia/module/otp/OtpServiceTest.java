/*
 * Builds an offline activation code by encrypting the serial and the hex seed, joined by '|',
 * under a hash of the activation PIN, then hex-encoding the result. OtpService decodes it, and the
 * token's seed must come back wrapped under the device PIN's KEK. A wrong activation PIN must fail
 * with error 20020.
 */
package com.quavevia.module.otp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.exception.QuaveviaException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtpServiceTest {

	/** An offline activation code (README, "Offline activation code") gives the token, its seed re-wrapped under the device KEK. */
	@Test
	public void offlineActivationCode() throws Exception {
		PinAuthentication device = new PinAuthentication();
		device.setPin("1234");
		byte[] seed = "12345678901234567890".getBytes();
		// The key is the hash of the activation PIN's UTF-8 bytes. byte2Hex turns the ASCII seed
		// into hex digits, so the plaintext is "SN0001|" followed by 40 hex characters.
		String code = Utils.byte2Hex(CryptoUtil.aesCbcCrypto(1, 2, CryptoUtil.hash(2, "8642".getBytes("UTF-8")),
				("SN0001|" + Utils.byte2Hex(seed)).getBytes("UTF-8")));

		OtpInfo otp = new OtpService().getOfflineOtp(code, "8642", device);
		assertEquals("SN0001", otp.getOtpSerialNumber());
		// Unwrapping with the device KEK gives back the raw seed, showing it was re-wrapped rather
		// than kept in its incoming form.
		assertArrayEquals(seed, CryptoUtil.aesCbcCrypto(2, 2, device.getKek(), CryptoUtil.base64Decode(otp.getCipherOtpSeed())));
		try {
			new OtpService().getOfflineOtp(code, "8643", device);
			fail();
		} catch (QuaveviaException e) {
			assertEquals(20020, e.getErrorCode());
		}
	}
}
