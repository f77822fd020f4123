/*
 * Computes a challenge-response code in the OCRA suite format by packing the suite string and the
 * inputs it enables into one byte message, then passing that message with the seed to
 * Otp.generateOtp. The constructor parses the suite into an OcraSuite and, when parsing succeeds,
 * replaces the inherited HmacSHA1, 8-digit and 60-second defaults with the suite's values.
 * generateOcra reads the same OcraSuite flags twice, first to size the buffer and then to fill it
 * in a fixed order: suite, 0x00, counter, question, password, session, timestamp.
 */
package com.quavevia.module.otp;

import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.CryptoException;

class OcraOtp extends Otp
{
	// ===================================================================
	// variables
	// ===================================================================
			OcraSuite			ocraOtpSuite;
	
	// ===================================================================
	// methods
	// ===================================================================
	
	// ---------------------------------------------------------
	//  constructor
	// ---------------------------------------------------------

	OcraOtp(String suite) {
		super("HmacSHA1", 8, 60);
		
		ocraOtpSuite = new OcraSuite();
		// On a failed parse the defaults stay, but generateOcra still refuses to run because
		// isValidSuite is false.
		if (ocraOtpSuite.parseSuite(suite) == true) {
			this.algorithm = ocraOtpSuite.getAlgorithm();
			this.digits = ocraOtpSuite.getDigits();
			this.timeGap = ocraOtpSuite.getTime();
		}
	}
	
	/**
	 * All inputs except seed are hex strings; any exception, including the one for an invalid
	 * suite, gives an empty string instead of propagating.
	 */
	String	generateOcra(byte[] seed, String counter, String question, String password, String session, String time)
	{
		try
		{
			if (ocraOtpSuite.isValidSuite() == false) {
				throw new Exception("Invalid otp suite");
			}
			
			// count message length
			int messageLength = 0;

			// Suite text plus its 0x00 terminator; e.g. "OCRA-1:HOTP-SHA1-6:C-QN08" is 25 + 1 = 26
			// bytes, and with counter and question the total is 162.
			messageLength +=	ocraOtpSuite.getSuite().length() + 1;

			if (ocraOtpSuite.isCounterInput() == true) {
				// Counter and timestamp are fixed 8-byte fields; the question always takes 128
				// bytes, whatever the suite's maximum question length.
				messageLength +=	8;
			}
			
			if (ocraOtpSuite.isQuestionInput() == true) {
				messageLength +=	128;
			}
			
			if (ocraOtpSuite.isPasswordInput() == true) {
				messageLength +=	ocraOtpSuite.getPasswordInputSize();
			}
			
			if (ocraOtpSuite.isSessionInput() == true) {
				messageLength +=	ocraOtpSuite.getSessionInputSize();
			}
			
			if (ocraOtpSuite.isTimestampInput() == true) {
				messageLength +=	8;
			}
			
			// produce OCRA input stream
			String	 	value;
			byte[] 		input 				= new byte[messageLength];
			byte[] 		valueBytes;
			int 		currentPointerIdx 	= 0;
			int			questionLength		= 0;

			
			// ocra suite
			value = ocraOtpSuite.getSuite();
			valueBytes = value.getBytes();
			System.arraycopy(valueBytes, 0, input, currentPointerIdx, valueBytes.length);
			currentPointerIdx = currentPointerIdx + valueBytes.length;
			input[currentPointerIdx] = 0;
			currentPointerIdx++;
			
			// counter
			if (ocraOtpSuite.isCounterInput() == true) {
				value = counter;
				// Left-pads the hex counter to 16 digits, so "1F" becomes 000000000000001F, which
				// is 8 bytes big-endian.
				while(value.length() < 16) {
					value = "0" + value;
				}
				
				valueBytes = Utils.hex2Bytes(value);
				System.arraycopy(valueBytes, 0, input, currentPointerIdx, valueBytes.length);
				currentPointerIdx = currentPointerIdx + valueBytes.length;
			}
			
			// question, right-padded to 128 bytes
			if (ocraOtpSuite.isQuestionInput() == true) {
				value = question;
				// 256 hex digits fill the 128 bytes reserved above; the padding goes on the right,
				// so "12" becomes 12 followed by 254 zeros.
				questionLength = 256;
				while(value.length() < questionLength) {
					value = value + "0";
				}
				
				valueBytes = Utils.hex2Bytes(value);
				System.arraycopy(valueBytes, 0, input, currentPointerIdx, valueBytes.length);
				currentPointerIdx = currentPointerIdx + valueBytes.length;
			}
						
			// password
			if (ocraOtpSuite.isPasswordInput() == true) {
				value = password;
				// Password and session are left-padded to twice their byte size in hex digits,
				// e.g. 40 digits for the 20-byte PSHA1 field.
				while(value.length() < (ocraOtpSuite.getPasswordInputSize() * 2)) {
					value = "0" + value;
				}
				
				valueBytes = Utils.hex2Bytes(value);
				System.arraycopy(valueBytes, 0, input, currentPointerIdx, valueBytes.length);
				currentPointerIdx = currentPointerIdx + valueBytes.length;
			}
			
			// session
			if (ocraOtpSuite.isSessionInput() == true) {
				value = session;
				while(value.length() < (ocraOtpSuite.getSessionInputSize() * 2)) {
					value = "0" + value;
				}
				
				valueBytes = Utils.hex2Bytes(value);
				System.arraycopy(valueBytes, 0, input, currentPointerIdx, valueBytes.length);
				currentPointerIdx = currentPointerIdx + valueBytes.length;
			}
			
			// timestamp
			if (ocraOtpSuite.isTimestampInput() == true) {
				value = time;
				while(value.length() < 16) {
					value = "0" + value;
				}
				
				valueBytes = Utils.hex2Bytes(value);
				// This is the last field, so the write index is not advanced.
				System.arraycopy(valueBytes, 0, input, currentPointerIdx, valueBytes.length);
			}
			
			// produce OCRA
			return generateOtp(seed, input);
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
	
	OcraSuite	getSuite() 
	{
		return ocraOtpSuite;
	}
}
