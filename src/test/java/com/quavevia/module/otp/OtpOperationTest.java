package com.quavevia.module.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.PinAuthentication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OtpOperationTest {

	/** RFC 6238 appendix B, with the seed wrapped under the KEK of a PIN as the app stores it. */
	@Test
	public void totpMatchesRfc6238() throws Exception {
		PinAuthentication pin = new PinAuthentication();
		pin.setPin("1234");
		OtpInfo sha1 = new OtpInfo();
		sha1.setCipherOtpSeed(CryptoUtil.base64Encode(CryptoUtil.aesCbcCrypto(1, 2, pin.getKek(), "12345678901234567890".getBytes())));
		sha1.setOtpCrAlgo("OCRA-1:HOTP-SHA1-8:QN08-T30S");
		sha1.setOtpTimeGap(30);
		OtpInfo sha256 = new OtpInfo();
		sha256.setCipherOtpSeed(CryptoUtil.base64Encode(CryptoUtil.aesCbcCrypto(1, 2, pin.getKek(), "12345678901234567890123456789012".getBytes())));
		sha256.setOtpCrAlgo("OCRA-1:HOTP-SHA256-8:QN08-T30S");
		sha256.setOtpTimeGap(30);

		OtpOperation operation = new OtpOperation();
		assertEquals("94287082", operation.generateTOtp(sha1, new Date(59000L), pin));
		assertEquals("07081804", operation.generateTOtp(sha1, new Date(1111111109000L), pin));
		assertEquals("46119246", operation.generateTOtp(sha256, new Date(59000L), pin));
		// The overload that takes the current time uses the suite's hash too.
		String before = operation.generateTOtp(sha256, new Date(), pin);
		String now = operation.generateTOtp(sha256, pin);
		assertTrue(now.equals(before) || now.equals(operation.generateTOtp(sha256, new Date(), pin)));
	}

	/** RFC 6287 appendix C, OCRA-1:HOTP-SHA512-8:QN08-T1M (question and time as OtpOperation passes them, in hex). */
	@Test
	public void ocraMatchesRfc6287() {
		byte[] seed64 = "1234567890123456789012345678901234567890123456789012345678901234".getBytes();
		OcraOtp ocra = new OcraOtp("OCRA-1:HOTP-SHA512-8:QN08-T1M");
		assertEquals("95209754", ocra.generateOcra(seed64, "", "0", "", "", "132D0B6"));
		assertEquals("55907591", ocra.generateOcra(seed64, "", "A98AC7", "", "", "132D0B6"));
	}
}
