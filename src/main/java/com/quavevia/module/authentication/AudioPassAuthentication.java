/*
 * Builds the audio-pass approval body and hands it to ApproveRequest.post, which signs, encrypts,
 * sends and checks it. The KEK is fetched here and zeroed in finally, whatever the outcome. Errors
 * are logged; QuaveviaException passes through unchanged, and any other exception becomes code
 * 20025 carrying its stack trace.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;

import java.util.Arrays;

/**
 * Audio-pass approval: posts "time|serial|requestId|b64(token signature)|b64(certificate)|longitude|
 * latitude|fingerprint" (account keys) to the audio-pass approve endpoint; the reply's HMAC key is
 * the serial.
 */
public class AudioPassAuthentication extends ApproveRequest {

	/**
	 * Shorthand with hpass false, so the no-argument getKek supplies the KEK.
	 */
	public final boolean approve(String serial, String deviceName, AccountInfo accountInfo, String requestId, String longitude, String latitude, DeviceAuthentication deviceAuthentication, byte[] tokenSignature, byte[] certificate) throws QuaveviaException {
		return approve(serial, deviceName, false, accountInfo, requestId, longitude, latitude, deviceAuthentication, tokenSignature, certificate);
	}

	/**
	 * hpass is a boxed Boolean; a null value throws NullPointerException when unboxed in the
	 * ternary, and that surfaces as 20025.
	 */
	public final boolean approve(String serial, String deviceName, Boolean hpass, AccountInfo accountInfo, String requestId, String longitude, String latitude, DeviceAuthentication deviceAuthentication, byte[] tokenSignature, byte[] certificate) throws QuaveviaException {
		byte[] kek = null;
		try {
			// Checked before the KEK is fetched, so an account without keys fails as 20025 with no
			// KEK unwrapped.
			if (!accountInfo.hasKey()) {
				throw new Exception("This account doesn't have key");
			}
			kek = hpass ? deviceAuthentication.getKek(serial) : deviceAuthentication.getKek();
			StringBuilder sb = new StringBuilder();
			// A null longitude or latitude becomes an empty field, so the field count stays at
			// eight; with both null the tail reads "cert|||fingerprint". The fingerprint here is
			// derived from the request id.
			sb.append(new CommonService().getServerTime()).append("|").append(serial).append("|").append(requestId)
					.append("|").append(CryptoUtil.base64Encode(tokenSignature)).append("|").append(CryptoUtil.base64Encode(certificate))
					.append("|").append(longitude == null ? "" : longitude).append("|").append(latitude == null ? "" : latitude)
					.append("|").append(genDeviceFingerPrint(serial, deviceName, requestId));
			return post(kek, serial, sb, accountInfo, false);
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
