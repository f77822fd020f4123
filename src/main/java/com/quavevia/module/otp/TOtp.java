/*
 * Computes a time-based OTP. It counts timeGap-second steps since counterStart and passes the
 * count as 8 bytes to the inherited generateOtp.
 */
package com.quavevia.module.otp;

import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.CryptoException;

import java.util.Date;

class TOtp extends Otp
{
	
	
	TOtp()
	{
		
	}
	
	TOtp(String algorithm, int otpLength, long timeGap)
	{
		super(algorithm, otpLength, timeGap);
	}
	
	String generateTOtp(byte[] key, Date date, long counterStart)
	{
		
		try
		{
			// Invalid input or any failure returns "" rather than throwing.
			if(date==null || counterStart < 0)
			{
				throw new Exception("Invalid parameter");
			}
			long currentTime = date.getTime();
			// For example, 120 s with start 0 and gap 60 gives counter 2, padded to
			// "0000000000000002".
			long time = (((currentTime / 1000L) - counterStart) / timeGap);
			String timeString = Long.toHexString(time).toUpperCase();
			// left-pad the counter to 16 hex digits (8 bytes)
			while (timeString.length() < 16) {
				timeString = "0" + timeString;

			}
			byte[] fromHex = Utils.hex2Bytes(timeString);
			return generateOtp(key, fromHex);
		}
		catch(CryptoException ce)
		{
			return new String("");
		}
		catch(Exception e)
		{
			return new String("");
		}
	}
}
