/*
 * Turns an HMAC digest of a message under a seed into a fixed-length decimal code, using
 * HOTP-style dynamic truncation. Subclasses such as OcraOtp set algorithm, digits and timeGap and
 * build the message before they call generateOtp.
 */
package com.quavevia.module.otp;

import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.exception.CryptoException;

class Otp
{
	// ===================================================================
	// global constants
	// ===================================================================
	private final static int[] 	DIGITS_POWER 		= {1,10,100,1000,10000,100000,1000000,10000000,100000000};
	
	// ===================================================================
	// variables
	// ===================================================================
	protected		String 		algorithm; //HmacSHA1 
	protected 		int 		digits 				= 8;
	protected 		long 		timeGap 			= 60;
	
	// ===================================================================
	// methods
	// ===================================================================
	
	// ---------------------------------------------------------
	//  constructors
	// ---------------------------------------------------------
	
	Otp()
	{
		algorithm = "HmacSHA1";
	}
	
	Otp(String algorithm, int digits, long timeGap)
	{
		this.algorithm = algorithm;
		this.digits = digits;
		this.timeGap = timeGap;
	}
	
	protected String	generateOtp(byte[] seed, byte[] input)
	{
		try
		{
			// Only HmacSHA1, HmacSHA256 and HmacSHA512 are accepted; zero or negative digits, a
			// null seed, or any exception gives an empty string.
			if ((digits > 0) && (seed != null)) {
				// check algorithm
				if (algorithm.equals("HmacSHA1") || algorithm.equals("HmacSHA256") || algorithm.equals("HmacSHA512")) {
					// do nothing
				}
				else {
					throw new Exception("Invalid algorithm");
				}
			}
			else {
				throw new Exception("Invalid parameter");
			}
			
			byte[] 	digest;
			int 	offset;
			int 	binCode;
			String 	strCode;
			
			digest = CryptoUtil.hmac(algorithm, seed, input);
			
			// The low four bits of the last digest byte pick a start offset of 0..15 for the
			// 4-byte window.
			offset = digest[digest.length - 1] & 0x0f;
			
			// The top bit is masked, so binCode is a non-negative 31-bit value.
			binCode =	((digest[offset] & 0x7f) << 24) |
						((digest[offset+1] & 0xff) << 16) |
						((digest[offset+2] & 0xff) << 8) |
						(digest[offset+3] & 0xff);
			
			// A digit count above 8 indexes past DIGITS_POWER and ends in the empty-string result.
			// Example: binCode 1234567 with 8 digits gives "1234567", which the loop below pads to
			// "01234567".
			strCode = Integer.toString(binCode % DIGITS_POWER[digits]);
			
			while (strCode.length() < digits) {
				strCode = "0" + strCode;
			}

			return strCode;
		}
		catch (CryptoException e)
		{
			return new String("");
		}
		catch (Exception e)
		{
			return new String("");
		}
	}
}
