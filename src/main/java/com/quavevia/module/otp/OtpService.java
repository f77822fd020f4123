/*
 * Runs the client side of the OTP lifecycle: fetching an OTP seed from the server, activating it,
 * querying its status, resynchronising it, and building an OtpInfo locally from an activation
 * code. The four server calls follow the same path. Each derives a key-encryption key from the
 * device, with or without the PIN, and builds a pipe-delimited message that starts with the server
 * time. It signs the message with the account's cipher sign key, appends the signature and an
 * optional integration key, ECDH-encrypts it, and sends it through an inherited web-service
 * method. Each reply must split into four fields, carry a valid server signature and result code
 * 1, and decrypt to a payload whose PIN-keyed HMAC matches.
 */
package com.quavevia.module.otp;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Extends WebService for the ws* request methods and verifyWithServerKey; it declares no fields,
 * so no state is carried from one call to the next.
 */
public class OtpService extends WebService {

	public OtpService() {
		super();
	}

	/**
	 * Overload that passes withPassword false, so the KEK comes from device.getKek() without the
	 * PIN.
	 */
	public final OtpInfo getOtp(String pin, AccountInfo eAccount, DeviceAuthentication deviceAuth)
			throws QuaveviaException {
		return getOtp(pin, eAccount, false, deviceAuth);
	}

	/**
	 * Returns an OtpInfo holding the serial, algorithms, time gap and random data, plus the seed
	 * re-encrypted under the KEK. withPassword picks device.getKek(pin) over device.getKek(). A
	 * server result code other than 1 is thrown with that code; every other failure becomes 20020.
	 */
	public final OtpInfo getOtp(String pin, AccountInfo eAccount, Boolean withPassword, DeviceAuthentication device)
			throws QuaveviaException {
		OtpInfo result = null;
		byte[] kek = null;
		try {
			// These plain Exceptions are caught below and rethrown as QuaveviaException 20020 with
			// the same message.
			if (Configuration.getInstance().isValid() == false) {
				throw new Exception("Invalid configuration settings");
			}
			if (eAccount.hasKey() == false) {
				throw new Exception("This account doesn't have key");
			}
			// withPassword is a Boolean compared with ==, so a null argument unboxes to a
			// NullPointerException, which is reported as 20020.
			if (withPassword == true) {
				kek = device.getKek(pin);
			} else {
				kek = device.getKek();
			}
			String integrationKey = Configuration.getInstance().getIntegrationKey();
			String strServerTime = new CommonService().getServerTime();

			StringBuilder sbOriginalMessage = new StringBuilder();
			// The client clock in milliseconds sits next to the server time, so the signature
			// covers both times.
			long timeLong = new Date().getTime();
			sbOriginalMessage.append(strServerTime).append("|").append(timeLong).append("|").append(pin).append("|")
					.append(eAccount.getId());
			// The signature covers only serverTime|clientMillis|pin|accountId, encoded in the
			// platform default charset; the base64 signature and then the integration key, if
			// configured, are appended outside the signed part.
			byte[] signature = CryptoUtil.signWithKey(kek, sbOriginalMessage.toString().getBytes(),
					eAccount.getCipherSignKey());
			sbOriginalMessage.append("|").append(CryptoUtil.base64Encode(signature));
			if (integrationKey != null) {
				sbOriginalMessage.append("|").append(integrationKey);
			}
			// The whole message, signature and integration key included, is encrypted with the
			// KEK, the server's public encryption key and the account's cipher encryption key.
			byte[] byteCipher = CryptoUtil.ecdhEncryptData(kek, sbOriginalMessage.toString().getBytes(),
					Configuration.getInstance().getServerEncPublicKey(), eAccount.getCipherEncKey());
			String strCipherData = CryptoUtil.base64Encode(byteCipher);
			String strResponse = super.wsGetOfflineCrOtp(eAccount.getId(), strCipherData);

			// Limit -1 keeps trailing empty fields, so "1|x|y|" yields four tokens, not three, and
			// the length check sees the real field count.
			String[] responseTokens = strResponse.split(Pattern.quote("|"), -1);// get response
			// Reply layout: code|field|base64 payload|base64 server signature.
			if (responseTokens.length != 4) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp :Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}

			// The signature is checked over the first three fields rejoined with pipes before the
			// code is read, so a bad signature gives 20020 even when the code is 1.
			if (!verifyWithServerKey((responseTokens[0] + "|" + responseTokens[1] + "|" + responseTokens[2])
					.getBytes("UTF-8"), CryptoUtil.base64Decode(responseTokens[3]))) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp errorCode:" + "1001");
				throw new QuaveviaException(20020, "Invalid signature");
			}

			// A non-numeric code throws NumberFormatException, which becomes 20020.
			int resCode = Integer.parseInt(responseTokens[0]);
			if (resCode != 1) {// not success
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp errorCode:" + resCode);
				throw new QuaveviaException(resCode, "Server response with error : " + resCode);
			}

			// decrypt data
			byte[] plainData = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseTokens[2]),
					Configuration.getInstance().getServerEncPublicKey(), eAccount.getCipherEncKey());
			// The payload must have eight fields. Going by the uses below, they are serial, time
			// gap, sign algo, CSV algo, CR algo, hex seed, random data and the hex HMAC.
			String strPlainData = new String(plainData);
			String[] dataToken = strPlainData.split(Pattern.quote("|"), -1);
			if (dataToken.length != 8) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}
			// integrity check
			sbOriginalMessage.delete(0, sbOriginalMessage.length());
			// Rejoins fields 0 to 6 with pipes and leaves out the HMAC field; no separator is
			// added when i equals length-2. For example, tokens a,b,c,d,e,f,g,h give
			// "a|b|c|d|e|f|g".
			for (int i = 0; i < dataToken.length - 1; ++i) {
				sbOriginalMessage.append(dataToken[i]);
				if (i != dataToken.length - 1 - 1) {
					sbOriginalMessage.append("|");
				}
			}

			// HMAC-SHA256 keyed with the PIN's UTF-8 bytes, compared as hex with field 7
			// regardless of case.
			byte[] hash = CryptoUtil.hmac("HmacSHA256", pin.getBytes("UTF-8"),
					sbOriginalMessage.toString().getBytes("UTF-8"));
			if (!Utils.byte2Hex(hash).equalsIgnoreCase(dataToken[7])) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid response data integrity");
				throw new QuaveviaException(20020,
						"Invalid response data integrity");
			}

			result = new OtpInfo();
			// Re-splits the HMAC-checked string, so every value stored below came from data
			// covered by the HMAC.
			dataToken = sbOriginalMessage.toString().split(Pattern.quote("|"), -1);
			if (dataToken.length < 7) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}

			// Fields 2 to 6 must be neither empty nor the literal text "null". Fields 0 and 1 are
			// not checked here, but field 1 must parse as an integer just below.
			if (dataToken[2].equals("") || dataToken[2].equals("null") || dataToken[3].equals("")
					|| dataToken[3].equals("null") || dataToken[4].equals("") || dataToken[4].equals("null")
					|| dataToken[5].equals("") || dataToken[5].equals("null") || dataToken[6].equals("")
					|| dataToken[6].equals("null")) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}
			try {
				// The time gap is in seconds: syncOtp multiplies it by 1000, and TOtp divides the
				// seconds of a date by it.
				result.setOtpTimeGap(Integer.parseInt(dataToken[1]));
			} catch (NumberFormatException ex) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid OTP algorithm");
				throw new QuaveviaException(20020, "Invalid OTP algorithm");
			}

			// The plain seed is decoded from hex, AES-CBC encrypted under the KEK and stored in
			// base64; the plain and encrypted arrays are zero-filled right after.
			byte[] byteSeed = Utils.hex2Bytes(dataToken[5]);
			byte[] ciipherData = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, kek, byteSeed);
			result.setCipherOtpSeed(CryptoUtil.base64Encode(ciipherData));
			result.setOtpSerialNumber(dataToken[0]);
			result.setOtpSignAlgo(dataToken[2]);
			result.setOtpCsvAlgo(dataToken[3]);
			result.setOtpCrAlgo(dataToken[4]);
			result.setRandomData(dataToken[6]);
			if (byteSeed != null) {
				Arrays.fill(byteSeed, (byte) 0);
			}
			if (ciipherData != null) {
				Arrays.fill(ciipherData, (byte) 0);
			}
		} catch (QuaveviaException e) {
			// QuaveviaException is rethrown unchanged, so a server result code reaches the
			// caller. Any other failure becomes 20020 carrying its message.
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOtp " + Utils.getStackTrace(e));
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOtp " + Utils.getStackTrace(e));
			throw new QuaveviaException(20020, e.getMessage());
		} finally {
			// Runs on success and on failure, wiping the KEK; result is returned only when no
			// exception escaped.
			if (kek != null) {
				Arrays.fill(kek, (byte) 0);
			}
		}

		return result;
	}

	/**
	 * Overload that passes withPassword false.
	 */
	public final Boolean activateOtp(String pin, AccountInfo eAccount, OtpInfo otp, DeviceAuthentication device)
			throws QuaveviaException {
		return activateOtp(pin, false, eAccount, otp, device);
	}

	/**
	 * Activates a fetched OTP. It computes a challenge-response value over the OTP's own random
	 * data, sends it with the serial, and checks the server's HMAC-protected reply. result starts
	 * true and is never changed, so the method returns true or throws. Generic failures use 20021,
	 * and the integrity failure uses 20020.
	 */
	public final Boolean activateOtp(String pin, Boolean withPassword, AccountInfo eAccount, OtpInfo otp,
			DeviceAuthentication device) throws QuaveviaException {

		Boolean result = true;
		byte[] kek = null;
		try {
			if (Configuration.getInstance().isValid() == false) {
				throw new Exception("Invalid configuration settings");
			}
			if (eAccount.hasKey() == false) {
				throw new Exception("This account doesn't have key");
			}
			// The seed is required by generateCrOtp below.
			if (otp.hasSeed() == false) {
				throw new Exception("This otp doesn't has seed");
			}

			OtpOperation otpOp = new OtpOperation();
			String dataSign = null;

			// The response value is computed before the KEK is fetched; with withPassword, the PIN
			// is also passed to generateCrOtp.
			if (withPassword == true) {
				dataSign = otpOp.generateCrOtp(otp.getRandomData(), pin, otp, device);
				kek = device.getKek(pin);
			} else {
				dataSign = otpOp.generateCrOtp(otp.getRandomData(), otp, device);
				kek = device.getKek();
			}
			String integrationKey = Configuration.getInstance().getIntegrationKey();
			String strServerTime = new CommonService().getServerTime();
			StringBuilder sbOriginalMessage = new StringBuilder();
			// Message: serverTime|pin|accountId|serial|randomData|response. Unlike getOtp, it
			// carries no client clock.
			sbOriginalMessage.append(strServerTime).append("|").append(pin).append("|").append(eAccount.getId())
					.append("|").append(otp.getOtpSerialNumber()).append("|").append(otp.getRandomData()).append("|")
					.append(dataSign);

			byte[] signature = CryptoUtil.signWithKey(kek, sbOriginalMessage.toString().getBytes(),
					eAccount.getCipherSignKey());
			sbOriginalMessage.append("|").append(CryptoUtil.base64Encode(signature));

			if (integrationKey != null) {
				sbOriginalMessage.append("|").append(integrationKey);
			}

			byte[] byteCipher = CryptoUtil.ecdhEncryptData(kek, sbOriginalMessage.toString().getBytes(),
					Configuration.getInstance().getServerEncPublicKey(), eAccount.getCipherEncKey());
			String strCipherData = CryptoUtil.base64Encode(byteCipher);
			String strResponse = wsActiveOfflineCrOtp(eAccount.getId(), strCipherData);

			String[] responseTokens = strResponse.split(Pattern.quote("|"), -1);// get response
			// Reply-shape and signature failures here use 20021, the same code as the generic
			// catch.
			if (responseTokens.length != 4) {
				Logger.log(Logger.ERROR, getClass(), "fn:activateOtp :Invalid response");
				throw new QuaveviaException(20021, "Invalid response");
			}

			// The signed fields are encoded with the platform default charset here, while getOtp
			// and getOtpStatus use UTF-8.
			if (!verifyWithServerKey(
					(responseTokens[0] + "|" + responseTokens[1] + "|" + responseTokens[2]).getBytes(),
					CryptoUtil.base64Decode(responseTokens[3]))) {
				Logger.log(Logger.ERROR, getClass(), "fn:activateOtp errorCode:" + "1001");
				throw new QuaveviaException(20021, "Invalid signature");
			}

			int resCode = Integer.parseInt(responseTokens[0]);
			if (resCode != 1) {// not success
				Logger.log(Logger.ERROR, getClass(), "fn:activateOtp errorCode:" + resCode);
				throw new QuaveviaException(resCode, "Server response with error : " + resCode);
			}
			// check token
			if (responseTokens.length != 4) {
				Logger.log(Logger.ERROR, getClass(), "fn:activate Invalid server response " + responseTokens.length);
				throw new QuaveviaException(20020, "Invalid server response");
			}
			// decrypt data
			byte[] actData = CryptoUtil.base64Decode(responseTokens[2]);
			actData = CryptoUtil.ecdhDecryptData(kek, actData, Configuration.getInstance().getServerEncPublicKey(),
					eAccount.getCipherEncKey());

			String[] actDataToken;

			// The payload is read as data|hexHmac, and only field 0 is HMAC-checked; a payload
			// without a pipe throws ArrayIndexOutOfBoundsException, which surfaces as 20021.
			String orginalData = new String(actData);
			actDataToken = orginalData.split(Pattern.quote("|"), -1);

			// integrity check
			byte[] byteData = actDataToken[0].getBytes("UTF-8");
			byte[] hash = CryptoUtil.hmac("HmacSHA256", pin.getBytes("UTF-8"), byteData);
			if (!Utils.byte2Hex(hash).equalsIgnoreCase(actDataToken[1])) {
				Logger.log(Logger.ERROR, getClass(), "fn:activate Invalid response data integrity");
				throw new QuaveviaException(20020,
						"Invalid response data integrity");
			}

		} catch (QuaveviaException e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:activateOtp " + Utils.getStackTrace(e));
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:activateOtp " + Utils.getStackTrace(e));
			throw new QuaveviaException(20021, e.getMessage());
		} finally {
			if (kek != null) {
				Arrays.fill(kek, (byte) 0);
			}
		}

		return result;
	}

	/**
	 * Overload that passes withPassword false.
	 */
	public final Integer getOtpStatus(String pin, AccountInfo eAccount, OtpInfo otp, DeviceAuthentication deviceAuth)
			throws QuaveviaException {
		return getOtpStatus(pin, false, eAccount, otp, deviceAuth);

	}

	/**
	 * Returns the server's status for this OTP's serial as an Integer, or 0 when the serial in the
	 * reply differs from the OTP's own.
	 */
	public final Integer getOtpStatus(String pin, Boolean withPassword, AccountInfo eAccount, OtpInfo otp,
			DeviceAuthentication device) throws QuaveviaException {
		Integer result = 0;
		byte[] kek = null;
		try {
			if (Configuration.getInstance().isValid() == false) {
				throw new Exception("Invalid configuration settings");
			}
			if (eAccount.hasKey() == false) {
				throw new Exception("This account doesn't have key");
			}

			if (withPassword == true) {
				kek = device.getKek(pin);
			} else {
				kek = device.getKek();
			}
			String integrationKey = Configuration.getInstance().getIntegrationKey();
			String strServerTime = new CommonService().getServerTime();

			StringBuilder sbOriginalMessage = new StringBuilder();
			long timeLong = new Date().getTime();
			// Message: serverTime|clientMillis|pin|accountId|serial, signed and then extended as
			// in getOtp.
			sbOriginalMessage.append(strServerTime).append("|").append(timeLong).append("|").append(pin).append("|")
					.append(eAccount.getId()).append("|").append(otp.getOtpSerialNumber());
			byte[] signature = CryptoUtil.signWithKey(kek, sbOriginalMessage.toString().getBytes(),
					eAccount.getCipherSignKey());
			sbOriginalMessage.append("|").append(CryptoUtil.base64Encode(signature));
			if (integrationKey != null) {
				sbOriginalMessage.append("|").append(integrationKey);
			}
			byte[] byteCipher = CryptoUtil.ecdhEncryptData(kek, sbOriginalMessage.toString().getBytes(),
					Configuration.getInstance().getServerEncPublicKey(), eAccount.getCipherEncKey());
			String strCipherData = CryptoUtil.base64Encode(byteCipher);
			String strResponse = super.wsGetOfflineCrOtpStatus(eAccount.getId(), strCipherData);

			String[] responseTokens = strResponse.split(Pattern.quote("|"), -1);// get response
			if (responseTokens.length != 4) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus :Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}

			if (!verifyWithServerKey(
					(responseTokens[0] + "|" + responseTokens[1] + "|" + responseTokens[2]).getBytes("UTF-8"),
					CryptoUtil.base64Decode(responseTokens[3]))) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus errorCode:" + "1001");
				throw new QuaveviaException(20020, "Invalid signature");
			}

			int resCode = Integer.parseInt(responseTokens[0]);
			if (resCode != 1) {// not success
				Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus errorCode:" + resCode);
				throw new QuaveviaException(resCode, "Server response with error : " + resCode);
			}

			// decrypt data
			byte[] plainData = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseTokens[2]),
					Configuration.getInstance().getServerEncPublicKey(), eAccount.getCipherEncKey());
			String strPlainData = new String(plainData);
			String[] dataToken = strPlainData.split(Pattern.quote("|"), -1);
			// The payload must be serial|status|hexHmac; the loop below rejoins it as
			// serial|status for the HMAC.
			if (dataToken.length != 3) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}
			// integrity check
			sbOriginalMessage.delete(0, sbOriginalMessage.length());
			for (int i = 0; i < dataToken.length - 1; ++i) {
				sbOriginalMessage.append(dataToken[i]);
				if (i != dataToken.length - 1 - 1) {
					sbOriginalMessage.append("|");
				}
			}

			byte[] hash = CryptoUtil.hmac("HmacSHA256", pin.getBytes("UTF-8"),
					sbOriginalMessage.toString().getBytes("UTF-8"));
			if (!Utils.byte2Hex(hash).equalsIgnoreCase(dataToken[dataToken.length - 1])) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid response data integrity");
				throw new QuaveviaException(20020,
						"Invalid response data integrity");
			}

			result = 0;
			dataToken = sbOriginalMessage.toString().split(Pattern.quote("|"), -1);
			if (dataToken.length < 1) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}

			// Rejects an empty serial or a status of the literal "null"; a non-numeric status
			// throws NumberFormatException at Integer.valueOf and becomes 20020.
			if (dataToken[0].equals("") || dataToken[1].equals("null")) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid server response");
				throw new QuaveviaException(20020, "Invalid server response");
			}

			// The status is taken only when the serials match. For example, payload serial S1 with
			// status 3 and an OTP whose serial is S1 returns 3; any other serial returns 0.
			if (dataToken[0].equals(otp.getOtpSerialNumber())) {
				result = Integer.valueOf(dataToken[1]);
			}
		} catch (QuaveviaException e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus " + Utils.getStackTrace(e));
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus " + Utils.getStackTrace(e));
			throw new QuaveviaException(20020, e.getMessage());
		} finally {
			if (kek != null) {
				Arrays.fill(kek, (byte) 0);
			}
		}

		return result;
	}

	/**
	 * Overload that passes activePin false.
	 */
	public final boolean syncOtp(String pin, Account eAccount, DeviceAuthentication deviceAuth)
			throws QuaveviaException {
		return syncOtp(pin, false, eAccount, deviceAuth);
	}

	/**
	 * Resynchronises the time-based OTP by sending the OTPs for now and for one time gap earlier.
	 * activePin picks both the PIN-based KEK and the PIN-based generateTOtp calls. The method
	 * returns true or throws. Unlike the other server calls, the generic failure becomes 20044,
	 * with the stack trace as its message.
	 */
	public final boolean syncOtp(String pin, Boolean activePin, Account eAccount, DeviceAuthentication deviceAuth)
			throws QuaveviaException {

		boolean result = true;
		byte[] kek = null;
		try {

			if (Configuration.getInstance().isValid() == false) {
				throw new Exception("Invalid configuration settings");
			}

			if (eAccount.getAccountInfo().hasKey() == false) {
				throw new Exception("This account doesn't has key");
			}

			if (eAccount.getOtpInfo().hasSeed() == false) {
				throw new Exception("This otp doesn't has seed");
			}

			if (activePin == true) {
				kek = deviceAuth.getKek(pin);
			} else {
				kek = deviceAuth.getKek();
			}
			String integrationKey = Configuration.getInstance().getIntegrationKey();
			OtpOperation otpOp = new OtpOperation();

			String strServerTime = new CommonService().getServerTime();

			StringBuilder sbOriginalMessage = new StringBuilder();
			// Message: serverTime|pin|accountId|serial|previousOtp|currentOtp; this trailing pipe
			// comes before previousOtp.
			sbOriginalMessage.append(strServerTime).append("|").append(pin).append("|")
					.append(eAccount.getAccountInfo().getId()).append("|").append(eAccount.getOtpInfo().getOtpSerialNumber())
					.append("|");

			String currentOtp = null;
			String previousOtp = null;
			if (activePin == true) {
				currentOtp = otpOp.generateTOtp(pin, eAccount.getOtpInfo(), new Date(), deviceAuth);
			} else {
				currentOtp = otpOp.generateTOtp(eAccount.getOtpInfo(), new Date(), deviceAuth);
			}
			// The earlier time is now minus timeGap seconds. For example, a gap of 60 gives a date
			// 60000 ms back, which is one step lower in TOtp's counter.
			long timeInMiliSecond = Calendar.getInstance().getTimeInMillis();

			Date date = new Date(
					timeInMiliSecond - (Long.valueOf(eAccount.getOtpInfo().getOtpTimeGap()) * new Long(1000)));
			if (activePin == true) {
				previousOtp = otpOp.generateTOtp(pin, eAccount.getOtpInfo(), date, deviceAuth);
			} else {
				previousOtp = otpOp.generateTOtp(eAccount.getOtpInfo(), date, deviceAuth);
			}

			sbOriginalMessage.append(previousOtp).append("|").append(currentOtp);
			byte[] signature = CryptoUtil.signWithKey(kek, sbOriginalMessage.toString().getBytes(),
					eAccount.getAccountInfo().getCipherSignKey());
			sbOriginalMessage.append("|").append(CryptoUtil.base64Encode(signature));
			if (integrationKey != null) {
				sbOriginalMessage.append("|").append(integrationKey);
			}
			byte[] byteCipher = CryptoUtil.ecdhEncryptData(kek, sbOriginalMessage.toString().getBytes(),
					Configuration.getInstance().getServerEncPublicKey(), eAccount.getAccountInfo().getCipherEncKey());
			String strCipherData = CryptoUtil.base64Encode(byteCipher);
			String strResponse = wsSyncOfflineCrOtp(eAccount.getAccountInfo().getId(), strCipherData);

			String[] responseTokens = strResponse.split(Pattern.quote("|"), -1);
			if (responseTokens.length != 4) {
				Logger.log(Logger.ERROR, getClass(), "fn:syncOtp :Invalid response");
				throw new QuaveviaException(20044, "Invalid response");
			}

			if (!verifyWithServerKey(
					(responseTokens[0] + "|" + responseTokens[1] + "|" + responseTokens[2]).getBytes(),
					CryptoUtil.base64Decode(responseTokens[3]))) {
				Logger.log(Logger.ERROR, getClass(), "fn:syncOtp errorCode:" + "1001");
				throw new QuaveviaException(20044, "Invalid signature");
			}

			int resCode = Integer.parseInt(responseTokens[0]);
			if (resCode != 1) {
				Logger.log(Logger.ERROR, getClass(), "fn:syncOtp errorCode:" + resCode);
				throw new QuaveviaException(resCode, "Server response with error : " + resCode);
			}
			// decrypt data
			byte[] decData = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseTokens[2]),
					Configuration.getInstance().getServerEncPublicKey(), eAccount.getAccountInfo().getCipherEncKey());
			String strDecData = new String(decData);
			// The payload is read as data|hexHmac with no field-count check; missing fields throw,
			// and the error surfaces as 20044.
			String[] dataToken = strDecData.split(Pattern.quote("|"), -1);
			// integrity check

			byte[] byteData = dataToken[0].toString().getBytes("UTF-8");

			byte[] hash = CryptoUtil.hmac("HmacSHA256", pin.getBytes("UTF-8"), byteData);
			if (!Utils.byte2Hex(hash).equalsIgnoreCase(dataToken[1])) {
				Logger.log(Logger.ERROR, getClass(), "fn:syncOtp Invalid response data integrity");
				throw new QuaveviaException(20020,
						"Invalid response data integrity");
			}
		} catch (QuaveviaException e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:syncOtp " + Utils.getStackTrace(e));
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:syncOtp " + Utils.getStackTrace(e));
			throw new QuaveviaException(20044, Utils.getStackTrace(e));
		} finally {
			if (kek != null) {
				Arrays.fill(kek, (byte) 0);
			}
		}

		return result;
	}

	/**
	 * Builds an OtpInfo from an activation code without calling the server. CryptoUtil decodes the
	 * code with the PIN and device into a serial and a seed, and the seed is stored unchanged as
	 * the cipher seed. The algorithm strings and the time gap are fixed here because the decoded
	 * code supplies only these two values.
	 */
	public final OtpInfo getOfflineOtp(String activationCode, String pin,
			DeviceAuthentication devicAuth) throws QuaveviaException {
		OtpInfo result = null;
		String[] actCodeToken;
		String cipherSeed = null;
		String serialNumber = null;

		try {

			actCodeToken = CryptoUtil.decodeActivationCodeOfflineOtp(activationCode, pin, devicAuth);

			// A null result, or any token count other than two, is rejected.
			if (actCodeToken == null || actCodeToken.length != 2) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp Invalid activation code");
				throw new QuaveviaException(20020, "Invalid activation code");
			}
			cipherSeed = actCodeToken[1];
			serialNumber = actCodeToken[0];
			// Default constant
			String signAlgo, crType, csvoptions;

			signAlgo = "OCRA-1:HOTP-SHA1-6:QN64-T1M";
			csvoptions = "OCRA-1:HOTP-SHA1-6:QN06";
			crType = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
			// Time gap in seconds; syncOtp uses it to step back to the previous OTP.
			Integer timeGap = Integer.valueOf(60);
			result = new OtpInfo();
			result.setCipherOtpSeed(cipherSeed);
			result.setOtpSerialNumber(serialNumber);
			result.setOtpCrAlgo(crType);
			result.setOtpSignAlgo(signAlgo);
			result.setOtpTimeGap(timeGap);
			result.setOtpCsvAlgo(csvoptions);
		} catch (QuaveviaException e) {
			// Every failure, including a QuaveviaException, is rewrapped as 20020 with the stack
			// trace as its message, so the original code is not passed on.
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp " + Utils.getStackTrace(e));
			throw new QuaveviaException(20020, Utils.getStackTrace(e));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp " + Utils.getStackTrace(e));
			throw new QuaveviaException(20020, Utils.getStackTrace(e));
		}

		return result;
	}

	/**
	 * Same as the other getOfflineOtp, except that an explicit deviceId is also passed to the
	 * activation-code decoder. The result fields and the error wrapping are identical.
	 */
	public final OtpInfo getOfflineOtp(String activationCode, String pin, String deviceId,
			DeviceAuthentication deviceAuth) throws QuaveviaException {
		OtpInfo result = null;
		String[] actCodeToken;
		String cipherSeed = null;
		String serialNumber = null;

		try {

			Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp Method getOfflineOtp call");

			actCodeToken = CryptoUtil.decodeActivationCodeOfflineOtp(activationCode, pin, deviceId,
					deviceAuth);

			if (actCodeToken == null || actCodeToken.length != 2) {
				Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp Invalid activation code");
				throw new QuaveviaException(20020, "Invalid activation code");
			}
			cipherSeed = actCodeToken[1];
			serialNumber = actCodeToken[0];
			// Default constant
			String signAlgo, crType, csvoptions;

			signAlgo = "OCRA-1:HOTP-SHA1-6:QN64-T1M";
			csvoptions = "OCRA-1:HOTP-SHA1-6:QN06";
			crType = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
			Integer timeGap = Integer.valueOf(60);
			result = new OtpInfo();
			result.setCipherOtpSeed(cipherSeed);
			result.setOtpSerialNumber(serialNumber);
			result.setOtpCrAlgo(crType);
			result.setOtpSignAlgo(signAlgo);
			result.setOtpTimeGap(timeGap);
			result.setOtpCsvAlgo(csvoptions);
		} catch (QuaveviaException e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp " + Utils.getStackTrace(e));
			// As in the other overload, any incoming code is replaced by 20020.
			throw new QuaveviaException(20020, Utils.getStackTrace(e));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp " + Utils.getStackTrace(e));
			throw new QuaveviaException(20020, Utils.getStackTrace(e));
		}

		return result;
	}

}
