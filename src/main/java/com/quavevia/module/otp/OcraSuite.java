/*
 * Parses an OCRA suite string of the form <version>:<crypto function>:<data input> into an HMAC
 * algorithm, a digit count, and flags and sizes for the data inputs, which OcraOtp reads to lay
 * out its message. parseSuite stores the raw string, fills the fields and returns validSuite. Any
 * exception while parsing resets every derived field to its default and marks the suite invalid.
 * The no-argument constructor leaves the suite invalid until parseSuite is called.
 */
package com.quavevia.module.otp;

import java.util.Locale;

class OcraSuite
{
	// ===================================================================
	// global constants
	// ===================================================================
	public static final int				QUESTION_ALPHANUMERIC 	= 0;
	public static final int				QUESTION_NUMERIC 		= 1;
	public static final int				QUESTION_HEX 			= 2;
	
	// ===================================================================
	// variables
	// ===================================================================
	private	String 			algorithm;
	private	int 			digits;
	private	String 			suite;
			
	private	boolean			counterInput 			= false;
	private	boolean			questionInput 			= false;
	private	int				questionType 			= QUESTION_NUMERIC;
	private	int				maxQuestionLength 		= 0;
	private	boolean 		timestampInput 			= false;
	/**
	 * Time step in seconds taken from the T part of the data input; 0 when no timestamp is used.
	 */
	private	long			time 					= 0;
			
	private	int				passwordInputSize 		= 0;
	private	int				sessionInputSize 		= 0;
			
	private	boolean 		validSuite;
			
	// ===================================================================
	// methods
	// ===================================================================
	
	// ---------------------------------------------------------
	//  constructors
	// ---------------------------------------------------------
	
	OcraSuite()
	{
	}
	
	OcraSuite(String ocraOtpSuite) 
	{
		this.parseSuite(ocraOtpSuite);
	}
	
	// ---------------------------------------------------------
	//  getter methods
	// ---------------------------------------------------------
	
	String 	getAlgorithm()
	{
		// Null-safe: an unparsed suite reports an empty algorithm name.
		if (algorithm == null) {
			return new String("");
		}
		else {
			return algorithm;
		}
	}
	
	int 	getDigits()
	{
		return digits;
	}
	
	int		getMaxQuestionLength()
	{
		return maxQuestionLength;
	}
	
	int 	getPasswordInputSize()
	{
		return passwordInputSize;
	}
	
	int 	getQuestionType()
	{
		return questionType;
	}
	
	int		getSessionInputSize()
	{
		return sessionInputSize;
	}
	
	String 	getSuite()
	{
		if (suite == null) {
			return new String("");
		}
		else {
			return suite;
		}
	}
	
	long	getTime()
	{
		return time;
	}
	
	boolean	isCounterInput()
	{
		return counterInput;
	}
	
	boolean isPasswordInput()
	{
		// Password and session have no flag of their own; a non-zero size means the input is
		// present.
		if (passwordInputSize > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	boolean	isQuestionInput()
	{
		return questionInput;
	}
	
	boolean isSessionInput()
	{
		if (sessionInputSize > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	boolean isTimestampInput()
	{
		return timestampInput;
	}
	
	boolean isValidSuite()
	{
		return validSuite;
	}
	
	// ---------------------------------------------------------
	//  parse method
	// ---------------------------------------------------------
	
	boolean parseSuite(String ocraOtpSuite) 
	{
		// Stored before parsing, so getSuite returns the text even when parsing fails.
		suite = ocraOtpSuite;
		
		try {
			// Part 1 is the crypto function and part 2 the data input; a null string, or one with
			// fewer than three colon-separated parts, throws here and lands in the catch below.
			String algo 			= ocraOtpSuite.split(":", -1)[1];
			String dataInput		= ocraOtpSuite.split(":", -1)[2];
			
			// The hash name must sit past index 1; in "hotp-sha1-6", "sha1" is found at 5. "sha1"
			// is tested first, and it does not appear inside "sha256" or "sha512".
			if (algo.toLowerCase(Locale.US).indexOf("sha1") > 1) {
				algorithm = "HmacSHA1";
			}
			else if (algo.toLowerCase(Locale.US).indexOf("sha256") > 1) {
				algorithm = "HmacSHA256";
			}
			else if (algo.toLowerCase(Locale.US).indexOf("sha512") > 1) {
				algorithm = "HmacSHA512";
			}
			else {
				throw new Exception("Invalid algorithm");
			}
			// The digit count is the text after the last dash, e.g. 6 from HOTP-SHA1-6; a
			// non-numeric tail throws NumberFormatException and makes the suite invalid.
			digits = Integer.decode(algo.substring(algo.lastIndexOf("-") + 1));
			
			if (dataInput.toLowerCase(Locale.US).startsWith("c") == true) {
				counterInput = true;
			}
			
			// A question part is required: it must start the data input or follow a dash,
			// otherwise the suite is rejected. In "C-QN08" the dash is at 1, so the Q is at 2.
			int	indexOfDashQ	= dataInput.toLowerCase(Locale.US).indexOf("-q");
			int indexForQuestion;
			
			if ((indexOfDashQ < 0) && dataInput.toLowerCase(Locale.US).startsWith("q") == true) {
				indexForQuestion = 0;
			}
			else if (indexOfDashQ < 0) {
				throw new Exception("Invalid suite");
			}
			else {
				indexForQuestion = indexOfDashQ + 1;
			}
			
			if (indexForQuestion >= 0) {
				questionInput = true;
				// The letter after Q picks the question type and the next two characters give the
				// maximum length, so QN08 means numeric with length 8.
				if (dataInput.toLowerCase(Locale.US).charAt(indexForQuestion + 1) == 'a') {
					questionType = QUESTION_ALPHANUMERIC;
				}
				else if (dataInput.toLowerCase(Locale.US).charAt(indexForQuestion + 1) == 'n') {
					questionType = QUESTION_NUMERIC;
				}
				else if (dataInput.toLowerCase(Locale.US).charAt(indexForQuestion + 1) == 'h') {
					questionType = QUESTION_HEX;
				}
				
				maxQuestionLength = Integer.parseInt(dataInput.substring(indexForQuestion + 2, indexForQuestion + 4));
			}

			// The index must exceed 1, so these tokens count only after other text, as in
			// "QN08-PSHA1", where psha1 is found at 5.
			if (dataInput.toLowerCase(Locale.US).indexOf("psha1") > 1) {
				passwordInputSize = 20;
			} 
			else if (dataInput.toLowerCase(Locale.US).indexOf("psha256") > 1) {
				passwordInputSize = 32;
			} 
			else if (dataInput.toLowerCase(Locale.US).indexOf("psha512") > 1) {
				passwordInputSize = 64;
			} 
			
			if (dataInput.toLowerCase(Locale.US).indexOf("s064") > 1) {
				sessionInputSize = 64;
			} 
			else if (dataInput.toLowerCase(Locale.US).indexOf("s128") > 1) {
				sessionInputSize = 128;
			} 
			else if (dataInput.toLowerCase(Locale.US).indexOf("s256") > 1) {
				sessionInputSize = 256;
			} 
			else if (dataInput.toLowerCase(Locale.US).indexOf("s512") > 1) {
				sessionInputSize = 512;
			} 

			// The timestamp part is optional; when it is absent indexForTimestamp is -1 and time
			// stays 0.
			int	indexOfDashT	= dataInput.toLowerCase(Locale.US).indexOf("-t");
			int indexForTimestamp;
			
			if ((indexOfDashT < 0) && dataInput.toLowerCase(Locale.US).startsWith("t") == true) {
				indexForTimestamp = 0;
			}
			else if (indexOfDashT >= 0){
				indexForTimestamp = indexOfDashT + 1;
			}
			else {
				indexForTimestamp = -1;
			}

			if (indexForTimestamp >= 0) {
				timestampInput = true;
				// The digits run from after the T to the last character, which is the unit: "T1M"
				// gives 1 and M, so time is 60 seconds, and "T2H" gives 7200.
				String	timestamp = dataInput.substring(indexForTimestamp + 1, dataInput.length() - 1);
				String	unit = dataInput.substring(dataInput.length() - 1);
				try {
					time = Integer.parseInt(timestamp);
					if (unit.toLowerCase(Locale.US).equals("s") == true) {
						// Seconds or minutes outside 1..59, hours outside 0..48, and unparseable
						// numbers all fall back to 60; a unit other than S, M or H keeps the raw
						// number.
						if ((time < 1) || (time > 59)) {
							time = 60;
						}
					}
					else if (unit.toLowerCase(Locale.US).equals("m") == true) {
						if ((time < 1) || (time > 59)) {
							time = 60;
						}
						else {
							time = time * 60;
						}
					} 
					else if (unit.toLowerCase(Locale.US).equals("h") == true) {
						if ((time < 0) || (time > 48)) {
							time = 60;
						}
						else {
							time = time * 60 * 60;
						}
					}
				}
				catch (NumberFormatException e) {
					time = 60;
				}
			}

			validSuite = true;
		}
		catch (Exception e) {
			algorithm = "";
			digits = 0;
			counterInput = false;
			questionInput = false;
			questionType = QUESTION_NUMERIC;
			maxQuestionLength = 0;
			timestampInput = false;
			time = 0;
			passwordInputSize = 0;
			sessionInputSize = 0;
			validSuite = false;
		}
		
		return validSuite;
	}
}
