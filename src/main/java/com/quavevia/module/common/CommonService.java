/*
 * Fetches the server time through the inherited web-service call and accepts it only after the
 * server's signature over the reply checks out. getServerTime splits the reply, verifies the
 * signature, then checks the status code. It logs every failure and rethrows it as a
 * QuaveviaException with its own code.
 */
package com.quavevia.module.common;

import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.io.IOException;
import java.util.regex.Pattern;

public class CommonService extends WebService {
	/**
	 * Requests the server time and verifies the signature of the response.
	 * @return the server datetime
	 * @throws QuaveviaException if the response is invalid or the server reports an error
	 */
	public final String getServerTime() throws QuaveviaException {
		try {
			String response = super.wsGetServerTime();
			// Response: error code | server time | signature
			String[] split = response.split(Pattern.quote(Configuration.SEPARATOR), -1);
			if(split.length != 3)
				throw new QuaveviaException(20019, "Invalid server response");
			// The signed bytes are the first two fields joined again with the separator, so the
			// status code is trusted only after the signature passes.
			boolean signatureValid = verifyWithServerKey(
					(split[0] + Configuration.SEPARATOR +
					split[1]).getBytes(),
					CryptoUtil.base64Decode(split[2]));
			if(signatureValid == false)
				throw new QuaveviaException(1001, "Invalid signature");
			
			int code = Integer.parseInt(split[0]);
			if (code != 1)
				throw new QuaveviaException(
						code,
						"Server response with error code : "
								+ String.valueOf(code));
			return split[1];
		} catch (QuaveviaException ce) {
			Logger.log(Logger.ERROR, getClass(), "fn:getServerTime " + Utils.getStackTrace(ce));
			throw ce;
		} catch (NumberFormatException e) {
			Logger.log(Logger.ERROR, getClass(), "fn:getServerTime " + Utils.getStackTrace(e));
			throw new QuaveviaException(20019, "Invalid server response code", e);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, getClass(), "fn:getServerTime " + Utils.getStackTrace(e));
			throw new QuaveviaException(20026, "Unable connect to server", e);
		} catch (Exception e) {
			Logger.log(Logger.ERROR, getClass(), "fn:getServerTime " + Utils.getStackTrace(e));
			throw new QuaveviaException(20019, "Unable get server time", e);
		}
	}
}
