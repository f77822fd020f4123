/*
 * Shared last step of the QR and audio-pass approvals. The caller builds the request body and owns
 * the KEK; post signs that body, adds the integration key if one is configured, encrypts the
 * result and sends it to the endpoint that the qr flag selects. The reply is then checked step by
 * step. Each failed check throws QuaveviaException, so a true return means every check passed.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;

import java.util.regex.Pattern;

/**
 * Posts an approval the way CrAuthentication does: the payload signed with the account sign key,
 * ECDH-encrypted, then a reply "code|x|b64(ECDH(result|HMAC))|server signature" checked in the
 * order signature, code, HMAC-SHA256(hmacKey, result).
 */
abstract class ApproveRequest extends AuthenticationService {

	/**
	 * The caller keeps ownership of the KEK and wipes it. sb is appended to in place, so after the
	 * call the caller's builder holds the signed body.
	 */
	final boolean post(byte[] kek, String hmacKey, StringBuilder sb, AccountInfo accountInfo, boolean qr) throws Exception {
		// signWithKey returns null on any failure instead of throwing, which is why null is tested
		// here. The signature covers only the body text built so far.
		byte[] signData = CryptoUtil.signWithKey(kek, sb.toString().getBytes(), accountInfo.getCipherSignKey());
		if (signData == null) {
			throw new QuaveviaException(20025, ErrorDetails.getErrorString(20043));
		}
		sb.append("|").append(CryptoUtil.base64Encode(signData));
		String integrationKey = Configuration.getInstance().getIntegrationKey();
		// The integration key is appended after the signature, so it is encrypted but not signed.
		if (integrationKey != null) {
			sb.append("|").append(integrationKey);
		}
		byte[] encData = CryptoUtil.ecdhEncryptData(kek, sb.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
		String request = CryptoUtil.base64Encode(encData);
		String responseData = qr ? wsApproveRequestQr(accountInfo.getId(), request) : wsApproveRequestAudioPass(accountInfo.getId(), request);
		// Limit -1 keeps trailing empty fields, so "a|b|c|" splits into four fields with an empty
		// signature, not three.
		String[] responseArray = responseData.split(Pattern.quote("|"), -1);
		if (responseArray.length != 4) {
			throw new QuaveviaException(20025, "Invalid server response");
		}
		// The server signs the first three fields joined as received, so even the error code is
		// trusted only after this check.
		String signatureString = responseArray[0] + "|" + responseArray[1] + "|" + responseArray[2];
		if (!verifyWithServerKey(signatureString.getBytes("UTF-8"), CryptoUtil.base64Decode(responseArray[3]))) {
			throw new QuaveviaException(20025, ErrorDetails.getErrorString(20033));
		}
		int errorCode = Integer.parseInt(responseArray[0]);
		// 1 is the only success code. Any other value is thrown as the exception's own code, so a
		// reply code of 5 reaches callers as QuaveviaException(5, ...).
		if (errorCode != 1) {
			Logger.log(Logger.ERROR, getClass(), "fn:approve errorCode:" + errorCode);
			throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
		}
		byte[] decData = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseArray[2]), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
		String[] decodeResult = new String(decData).split(Pattern.quote("|"), -1);
		if (decodeResult.length != 2) {
			throw new QuaveviaException(20025, "Invalid server response");
		}
		// Both callers pass the serial as hmacKey. The tag is compared as hex ignoring case, so
		// "AB12" matches "ab12".
		byte[] hmacData = CryptoUtil.hmac("HmacSHA256", hmacKey.getBytes("UTF-8"), decodeResult[0].getBytes("UTF-8"));
		if (!Utils.byte2Hex(hmacData).equalsIgnoreCase(decodeResult[1])) {
			throw new QuaveviaException(20025, "Invalid server data integrity");
		}
		return true;
	}
}
