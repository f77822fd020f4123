/*
 * Handles a scanned QR code in two stages. getQrRequestInfo splits the code, checks the server
 * signature over its first two fields and returns a RequestInfo describing the request. approve
 * splits the code again, builds the approval body from its challenge and passes it to
 * ApproveRequest.post. approve fetches the KEK itself and zeroes it in finally; its errors are
 * logged, then rethrown as QuaveviaException, with 20025 for anything unexpected.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * QR authentication. The QR code is "accountId|challenge|b64(server signature over
 * accountId|challenge)". The approval posts "time|serial|challenge|longitude|latitude|fingerprint"
 * (account keys) to the QR approve endpoint; the reply's HMAC key is the serial.
 */
public class QrAuthentication extends ApproveRequest {

	/**
	 * Shorthand that passes a null serial.
	 */
	public final RequestInfo getQrRequestInfo(String qrCode, AccountInfo accountInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
		return getQrRequestInfo(qrCode, null, accountInfo, deviceAuthentication);
	}

	/** Reads a scanned QR code; 20010 if it is malformed, 1001 if its signature is not the server's. */
	public final RequestInfo getQrRequestInfo(String qrCode, String serial, AccountInfo accountInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
		// Line breaks are removed before splitting, so a code wrapped across lines still parses. A
		// null code yields zero fields and fails as 20010. With limit -1, "a|b|" yields three
		// fields, the third empty.
		String[] fields = qrCode == null ? new String[0] : qrCode.replace("\n", "").split(Pattern.quote("|"), -1);
		// Only the challenge must be non-empty here; an empty account id or signature is left to
		// the signature check.
		if (fields.length != 3 || fields[1].isEmpty()) {
			throw new QuaveviaException(20010, "Invalid QR code");
		}
		try {
			// The signed text is the first two fields rejoined with "|". A malformed base64
			// signature throws, and the generic catch turns that into 1001 as well.
			if (!verifyWithServerKey((fields[0] + "|" + fields[1]).getBytes("UTF-8"), CryptoUtil.base64Decode(fields[2]))) {
				throw new QuaveviaException(1001, "Invalid signature");
			}
		} catch (QuaveviaException e) {
			// Rethrown unchanged so it skips the logging and rewrapping below.
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + Utils.getStackTrace(e));
			throw new QuaveviaException(1001, "Invalid signature");
		}
		// The challenge fills the request id, the QR challenge and the details alike. No type is
		// set, so getType returns 0.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setAuthenticationMethod(AuthenticationMethod.QR);
		requestInfo.setAccountId(fields[0]);
		requestInfo.setRequestId(fields[1]);
		requestInfo.setQrchallenge(fields[1]);
		requestInfo.setDetails(fields[1]);
		return requestInfo;
	}

	public final boolean approve(String serial, String deviceName, String longitude, String latitude, String qrCode, Account account, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
		return approve(serial, deviceName, longitude, latitude, qrCode, false, account, deviceAuthentication);
	}

	public final boolean approve(String serial, String deviceName, String longitude, String latitude, String qrCode, Boolean hpass, Account account, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
		byte[] kek = null;
		try {
			AccountInfo accountInfo = account.getAccountInfo();
			if (!accountInfo.hasKey()) {
				throw new Exception("This account doesn't have key");
			}
			// Only the field count is checked here. Line breaks are not removed and no signature
			// is verified in this method.
			String[] fields = qrCode.split(Pattern.quote("|"), -1);
			if (fields.length != 3) {
				throw new QuaveviaException(20010, "Invalid QR code");
			}
			kek = hpass ? deviceAuthentication.getKek(serial) : deviceAuthentication.getKek();
			StringBuilder sb = new StringBuilder();
			// Only the challenge is taken from the code. The fingerprint is derived from the
			// stored account's id, not from the id in the code.
			sb.append(new CommonService().getServerTime()).append("|").append(serial).append("|").append(fields[1])
					.append("|").append(longitude == null ? "" : longitude).append("|").append(latitude == null ? "" : latitude)
					.append("|").append(genDeviceFingerPrint(serial, deviceName, accountInfo.getId()));
			// qr true selects the QR endpoint, and the serial serves as the reply's HMAC key.
			return post(kek, serial, sb, accountInfo, true);
		} catch (QuaveviaException e) {
			Logger.log(Logger.ERROR, getClass(), "fn:approve " + Utils.getStackTrace(e));
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, getClass(), "fn:approve " + Utils.getStackTrace(e));
			throw new QuaveviaException(20025, Utils.getStackTrace(e));
		} finally {
			// Runs on every path; kek is still null when the failure came before it was fetched.
			if (kek != null) Arrays.fill(kek, (byte) 0);
		}
	}
}
