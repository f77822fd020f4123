package com.quavevia.module.device;

import android.util.Base64;

import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.exception.KeyGenerationException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic primitives of the module (JCA). Conventions shared with the server:
 * <ul>
 * <li>hash(2, d) = SHA-256(d).</li>
 * <li>aesCbcCrypto: AES/CBC/PKCS5Padding, output = random 16-byte IV || ciphertext (input of decryption alike).</li>
 * <li>Key pairs are EC secp521r1 (P-521); signatures are SHA256withECDSA in DER form.</li>
 * <li>A wrapped key pair = b64(aesCbcCrypto(encrypt, kek, UTF-8 "b64(PKCS#8 private)|b64(X.509 public)")).</li>
 * <li>ecdhEncryptData/ecdhDecryptData: static ECDH between the own wrapped private key and the peer's
 * b64 X.509 public key; AES key = SHA-256(shared secret); then aesCbcCrypto. Symmetric, so the server
 * uses the same calls with its own wrapped key and the client's public key.</li>
 * <li>genSessionKey(blob, secret) = PBKDF2WithHmacSHA1(secret, salt = first 8 bytes of b64-decoded blob,
 * 1000 iterations, 256 bits).</li>
 * </ul>
 */
public final class CryptoUtil {
	private static final String AES_MODE = "AES/CBC/PKCS5Padding";
	private static final String SIGN_ALGO = "SHA256withECDSA";
	private static final String CURVE = "secp521r1";
	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptoUtil() {
	}

	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String base64EncodeWebSafe(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/** Standard base64; line breaks are ignored. */
	public static byte[] base64Decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/** @param type 2 = SHA-256 (the only type used) */
	public static byte[] hash(int type, byte[] data) throws CryptoException {
		if (type != 2) {
			throw new CryptoException("Unsupported hash type " + type);
		}
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/** HMAC with a JCA algorithm name ("HmacSHA1", "HmacSHA256", "HmacSHA512"). An empty key is
	 * the same HMAC key as one zero byte (RFC 2104 pads keys with zeros), which JCA accepts. */
	public static byte[] hmac(String algorithm, byte[] key, byte[] data) throws CryptoException {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, algorithm));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/**
	 * @param mode 1 = encrypt, 2 = decrypt (Cipher.ENCRYPT_MODE / DECRYPT_MODE)
	 * @param option 2 = CBC with PKCS#5 padding (the only option used)
	 */
	public static byte[] aesCbcCrypto(int mode, int option, byte[] key, byte[] data) throws CryptoException {
		if (option != 2 || key == null || data == null) {
			throw new CryptoException("Invalid parameter");
		}
		try {
			Cipher cipher = Cipher.getInstance(AES_MODE);
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			if (mode == Cipher.ENCRYPT_MODE) {
				byte[] iv = new byte[16];
				RANDOM.nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
				byte[] body = cipher.doFinal(data);
				byte[] out = Arrays.copyOf(iv, iv.length + body.length);
				System.arraycopy(body, 0, out, iv.length, body.length);
				return out;
			}
			if (data.length < 32) {
				throw new CryptoException("Invalid data length");
			}
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/** ECDSA key pair; 521 bits is P-521. */
	public static KeyPair generateEcdsaKeyPair(int bits) throws KeyGenerationException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(bits == 521 ? new ECGenParameterSpec(CURVE) : new ECGenParameterSpec("secp" + bits + "r1"));
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new KeyGenerationException(e.toString());
		}
	}

	/** ECDH key pair on a NIST curve named "P-nnn" (or its SEC name). */
	public static KeyPair generateEcdhKeyPair(String curve) throws KeyGenerationException {
		try {
			String name = curve.startsWith("P-") ? "secp" + curve.substring(2) + "r1" : curve;
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec(name));
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new KeyGenerationException(e.toString());
		}
	}

	/** Wraps a key pair under the KEK (format in the class comment). */
	public static String encryptKeyPair(KeyPair keyPair, byte[] kek) throws CryptoException {
		String pair = base64Encode(keyPair.getPrivate().getEncoded()) + "|" + base64Encode(keyPair.getPublic().getEncoded());
		return base64Encode(aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, kek, pair.getBytes(StandardCharsets.UTF_8)));
	}

	/** @return {b64 PKCS#8 private key, b64 X.509 public key} of a wrapped key pair */
	private static String[] decryptKeyPair(byte[] kek, String cipherKey) throws CryptoException {
		if (kek == null || cipherKey == null || cipherKey.isEmpty()) {
			throw new CryptoException("Key not found");
		}
		String[] parts = new String(aesCbcCrypto(Cipher.DECRYPT_MODE, 2, kek, base64Decode(cipherKey)), StandardCharsets.UTF_8).split("\\|");
		if (parts.length != 2) {
			throw new CryptoException("Invalid key");
		}
		return parts;
	}

	private static PrivateKey privateKey(byte[] kek, String cipherKey) throws CryptoException {
		try {
			return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(base64Decode(decryptKeyPair(kek, cipherKey)[0])));
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/** b64 X.509 public key of a wrapped key pair. */
	public static String getEncodedPublicKey(byte[] kek, String cipherKey) throws CryptoException {
		return decryptKeyPair(kek, cipherKey)[1];
	}

	public static PublicKey generatePublicKey(String algorithm, byte[] encoded) throws CryptoException {
		try {
			return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/** ECDSA signature with the wrapped sign key; null on failure. */
	public static byte[] signWithKey(byte[] kek, byte[] data, String cipherSignKey) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGO);
			signature.initSign(privateKey(kek, cipherSignKey));
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean verifyEcdsa(PublicKey key, byte[] data, byte[] sign) throws CryptoException {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGO);
			signature.initVerify(key);
			signature.update(data);
			return signature.verify(sign);
		} catch (java.security.SignatureException e) {
			return false;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/** AES key shared by the wrapped private key and the peer public key (b64 X.509). */
	private static byte[] ecdhKey(byte[] kek, String peerPublicKey, String cipherEncKey) throws CryptoException {
		if (peerPublicKey == null || peerPublicKey.isEmpty()) {
			throw new CryptoException("Key not found");
		}
		try {
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(privateKey(kek, cipherEncKey));
			agreement.doPhase(generatePublicKey("EC", base64Decode(peerPublicKey)), true);
			byte[] secret = agreement.generateSecret();
			byte[] key = hash(2, secret);
			Arrays.fill(secret, (byte) 0);
			return key;
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	public static byte[] ecdhEncryptData(byte[] kek, byte[] data, String peerPublicKey, String cipherEncKey) throws CryptoException {
		byte[] key = ecdhKey(kek, peerPublicKey, cipherEncKey);
		try {
			return aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, key, data);
		} finally {
			Arrays.fill(key, (byte) 0);
		}
	}

	public static byte[] ecdhDecryptData(byte[] kek, byte[] data, String peerPublicKey, String cipherEncKey) throws CryptoException {
		byte[] key = ecdhKey(kek, peerPublicKey, cipherEncKey);
		try {
			return aesCbcCrypto(Cipher.DECRYPT_MODE, 2, key, data);
		} finally {
			Arrays.fill(key, (byte) 0);
		}
	}

	/** Session key from the provisioning secret and the 8-byte salt that starts the decoded blob. */
	public static byte[] genSessionKey(String blob, String secret) throws CryptoException {
		try {
			byte[] salt = Arrays.copyOf(base64Decode(blob), 8);
			PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 1000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/**
	 * Offline activation code (README, "Offline activation code"): hex of
	 * aesCbcCrypto(encrypt, SHA-256(UTF-8 pin), UTF-8 "serial|seedHex").
	 * @return {serial, seed wrapped under the device KEK (b64)}, or null if the code or pin is wrong
	 */
	public static String[] decodeActivationCodeOfflineOtp(String code, String pin, DeviceAuthentication deviceAuth) throws CryptoException {
		return decodeActivationCode(code, pin, deviceAuth.getKek());
	}

	public static String[] decodeActivationCodeOfflineOtp(String code, String pin, String deviceId, DeviceAuthentication deviceAuth) throws CryptoException {
		return decodeActivationCode(code, pin, deviceId == null ? deviceAuth.getKek() : deviceAuth.getKek(deviceId));
	}

	private static String[] decodeActivationCode(String code, String pin, byte[] kek) throws CryptoException {
		if (code == null || pin == null || kek == null) {
			throw new CryptoException("Invalid parameter");
		}
		byte[] seed = null;
		try {
			byte[] data = Utils.hex2Bytes(code.trim());
			byte[] plain;
			try {
				plain = aesCbcCrypto(Cipher.DECRYPT_MODE, 2, hash(2, pin.getBytes(StandardCharsets.UTF_8)), data);
			} catch (CryptoException e) {
				return null;
			}
			String[] fields = new String(plain, StandardCharsets.UTF_8).split("\\|", -1);
			if (fields.length != 2 || fields[0].isEmpty() || fields[1].isEmpty()) {
				return null;
			}
			seed = Utils.hex2Bytes(fields[1]);
			if (seed == null || seed.length == 0) {
				return null;
			}
			return new String[] { fields[0], base64Encode(aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, kek, seed)) };
		} finally {
			Arrays.fill(kek, (byte) 0);
			if (seed != null) {
				Arrays.fill(seed, (byte) 0);
			}
		}
	}
}
