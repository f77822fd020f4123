/*
 * Round-trips a full configuration through FileSystem: one account with wrapped keys and an OTP
 * record, device keys, the server URL and the PIN state. All of it is saved to a named file, read
 * back and compared field by field. Every private key and the OTP seed are wrapped under the KEK
 * that setPin derives. Because the same PIN object is saved, the authentication read back is
 * expected to accept the original PIN.
 */
package com.quavevia.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.otp.OtpInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

	@Test
	public void configFileReadBackWithAccountsAndKeys() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Configuration config = Configuration.getInstance();
		// Configuration is a shared singleton, so this URL stays set for later tests in the same
		// process.
		config.setWebServiceUrl("http://localhost:18443/quavevia");
		PinAuthentication pin = new PinAuthentication();
		pin.setPin("1234");
		pin.setTryLimit(5);
		pin.setRemainingTry(4);
		// getKek returns null until a PIN is set, so this call must follow setPin.
		byte[] kek = pin.getKek();

		// The device keys are an ECDSA pair of size 521 and an ECDH pair on P-521, each wrapped
		// under the KEK.
		DeviceInfo device = new DeviceInfo(CryptoUtil.encryptKeyPair(CryptoUtil.generateEcdsaKeyPair(521), kek),
				CryptoUtil.encryptKeyPair(CryptoUtil.generateEcdhKeyPair("P-521"), kek), "reg-1");
		AccountInfo info = new AccountInfo();
		info.setId("acc-42");
		info.setUsername("alice");
		info.setCipherSignKey(CryptoUtil.encryptKeyPair(CryptoUtil.generateEcdsaKeyPair(521), kek));
		info.setCipherEncKey(CryptoUtil.encryptKeyPair(CryptoUtil.generateEcdhKeyPair("P-521"), kek));
		// The seed is wrapped under the KEK and Base64 encoded, the form in which seeds are
		// stored; the third algorithm suite is checked after the read.
		OtpInfo otp = new OtpInfo("SN1", 60, "OCRA-1:HOTP-SHA1-6:QN64-T1M", "OCRA-1:HOTP-SHA1-6:QN06",
				"OCRA-1:HOTP-SHA1-6:QN06-T1M", CryptoUtil.base64Encode(CryptoUtil.aesCbcCrypto(1, 2, kek, new byte[20])), null, true);

		FileSystem fs = new FileSystem();
		// The save and the read must use the same file name.
		assertTrue(fs.saveAccountsToFile(Collections.singletonList(new Account(info, otp)), device, config, pin, "Quavevia.cfg", context));
		CompleteEntity read = fs.getAccountsFromFile("Quavevia.cfg", context);

		Account account = read.getAccounts().get(0);
		assertEquals(1, read.getAccounts().size());
		assertEquals("acc-42", account.getAccountInfo().getAccountId());
		assertEquals("alice", account.getAccountInfo().getUsername());
		// The signing key is compared through the public key recovered with the KEK, so it passes
		// whenever the same pair comes back, even if the stored text differs.
		assertEquals(CryptoUtil.getEncodedPublicKey(kek, info.getCipherSignKey()), CryptoUtil.getEncodedPublicKey(kek, account.getAccountInfo().getCipherSignKey()));
		assertEquals(info.getCipherEncKey(), account.getAccountInfo().getCipherEncKey());
		assertEquals(otp.getCipherOtpSeed(), account.getOtpInfo().getCipherOtpSeed());
		assertEquals("OCRA-1:HOTP-SHA1-6:QN06-T1M", account.getOtpInfo().getOtpCrAlgo());
		assertEquals(device.getCipherSignKey(), read.getDeviceInfo().getCipherSignKey());
		assertEquals(device.getCipherEncKey(), read.getDeviceInfo().getCipherEncKey());
		assertEquals("reg-1", read.getDeviceInfo().getRegistrationId());
		DeviceAuthentication auth = read.getDeviceAuthentication();
		// Read before authenticate, since a success resets the count to the try limit, as
		// PinAuthenticationTest expects.
		assertEquals(4, auth.getRemainingTry());
		assertTrue(auth.authenticate("1234"));
	}
}
