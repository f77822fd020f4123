/*
 * Produces one-time passwords from an encrypted OTP seed held in OtpInfo: challenge-response and
 * signature codes through OcraOtp, and time-based codes through TOtp. Each public method validates
 * its inputs, fetches a key-encryption key from DeviceAuthentication (by serial in the serial
 * overloads, without one otherwise), decrypts the Base64-decoded seed with it through CryptoUtil,
 * and hands the clear seed to the generator. The challenge-response and signature methods differ
 * only in which algorithm string from OtpInfo builds the suite, and each ends in one of two
 * private generateOcraOtp helpers. Every path zeroes the key and clear seed in a finally block and
 * reports a CryptoException as an invalid seed.
 */
package com.quavevia.module.otp;

import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.CryptoException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

public class OtpOperation {
	
	/**
	 * Shared core of the serial-less challenge-response and signature methods. The suite must be
	 * valid, the challenge no longer than the suite's maximum question length, and the suite time
	 * step positive; all three are checked before any key is fetched, so a rejected request never
	 * touches key material.
	 */
	private String generateOcraOtp(String challenge,String otpSeed,OcraOtp otp,DeviceAuthentication deviceAuthentication) throws Exception {
		byte[] clearSeed = null;
		byte[] kek = null;
		try{
			if(challenge==null || otpSeed==null || otp==null || deviceAuthentication==null){
				throw new Exception("Invalid parameter");
			}
			if(!otp.getSuite().isValidSuite()){
				throw new Exception("Invalid Otp suite");
			}
			if(challenge.length()>otp.getSuite().getMaxQuestionLength()){
				throw new Exception("Invalid challange code length");
			}
			// A positive step is required because it becomes the divisor below; zero would make
			// BigInteger.divide throw ArithmeticException.
			if(otp.getSuite().getTime()<=0){
				throw new Exception("Invalid Otp suite time");
			}
			kek = deviceAuthentication.getKek();
			clearSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, kek, CryptoUtil.base64Decode(otpSeed));
			// The decimal challenge becomes uppercase hex, e.g. "255" gives "FF", and a
			// non-numeric challenge makes the BigInteger constructor throw NumberFormatException.
			// The time value counts whole steps since the epoch: with a 30-second suite and a
			// clock of 95000 ms, 95000 / 30000 = 3 by integer division, sent as "3". Multiplying
			// by 1000L keeps that product in long arithmetic.
			return otp.generateOcra(clearSeed, "", new String((new BigInteger(challenge,10)).toString(16).toUpperCase(Locale.US)), "", "", (new BigInteger("0"+(new Date()).getTime())).divide(new BigInteger(""+otp.getSuite().getTime()*1000L)).toString(16).toUpperCase(Locale.US));
		
		}catch(CryptoException ce){
			// Only a CryptoException is rewrapped, with its cause kept; the validation exceptions
			// above and any other exception propagate unchanged.
			throw new Exception("Invalid seed",ce);
		}finally{
			// Runs on success and failure alike, so the fetched KEK and decrypted seed arrays are
			// overwritten with zeros before the method leaves; the null checks cover failures that
			// happen before either is assigned.
			if(kek!=null){
				Arrays.fill(kek, (byte)0);
			}
			if(clearSeed!=null){
				Arrays.fill(clearSeed, (byte)0);
			}
		}
	}
	

	/**
	 * Challenge-response code from the suite named by getOtpCrAlgo; a null algorithm is rejected
	 * here because the OcraOtp constructor receives it directly. The KEK comes from the
	 * serial-less getKek.
	 */
	public String generateCrOtp(String challenge,OtpInfo otpInfo,DeviceAuthentication credential) throws Exception {
		if(challenge==null || otpInfo==null || credential==null){
			throw new Exception("Invalid parameter");
		}
		if(otpInfo.getOtpCrAlgo()==null){
			throw new Exception("Otp algorithm can't be null");
		}
		OcraOtp otp = new OcraOtp(otpInfo.getOtpCrAlgo());
		return generateOcraOtp(challenge, otpInfo.getCipherOtpSeed(), otp, credential);
	}
	
	/**
	 * Same flow as generateCrOtp, except that the suite is built from getOtpSignAlgo.
	 */
	public String generateSignOtp(String challenge,OtpInfo otpInfo,DeviceAuthentication deviceAuthentication) throws Exception {
		if(challenge==null || otpInfo==null || deviceAuthentication==null){
			throw new Exception("Invalid parameter");
		}
		if(otpInfo.getOtpSignAlgo()==null){
			throw new Exception("Otp algorithm can't be null");
		}
		OcraOtp otp = new OcraOtp(otpInfo.getOtpSignAlgo());
		return generateOcraOtp(challenge, otpInfo.getCipherOtpSeed(), otp, deviceAuthentication);
	}
	
	/**
	 * Time-based code for the current clock. The suite is parsed from the challenge-response
	 * algorithm string, and only its algorithm and digit count are used; the step length comes
	 * from getOtpTimeGap rather than the suite's time field, which is why that field is not
	 * checked here. A suite with zero or negative digits is refused as an invalid length.
	 */
	public String generateTOtp(OtpInfo otpInfo,DeviceAuthentication deviceAuthentication) throws Exception {
		byte[] clearSeed = null;
		byte[] kek = null;
		try{
			if(otpInfo==null || deviceAuthentication==null){
				throw new Exception("Invalid parameter");
			}
			OcraSuite suite = new OcraSuite(otpInfo.getOtpCrAlgo());
			if(!suite.isValidSuite() || suite.getDigits()<=0){
				throw new Exception("Invalid otp length");
			}
			kek = deviceAuthentication.getKek();
			clearSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));
			return new TOtp(suite.getAlgorithm(),suite.getDigits(),otpInfo.getOtpTimeGap().intValue()).generateTOtp(clearSeed, new Date(), 0L);		
		}catch(CryptoException ce){
			throw new Exception("Invalid seed",ce);
		}finally{
			if(kek!=null){
				Arrays.fill(kek, (byte)0);
			}
			if(clearSeed!=null){
				Arrays.fill(clearSeed, (byte)0);
			}
		}
	}
	
	/**
	 * Serial overload of generateCrOtp: the serial is passed through to the private helper, which
	 * uses it to select the KEK.
	 */
	public String generateCrOtp(String challenge,String serial,OtpInfo otpInfo,DeviceAuthentication deviceAuthentication) throws Exception {
		if(challenge==null || otpInfo==null || deviceAuthentication==null){
			throw new Exception("Invalid parameter");
		}
		if(otpInfo.getOtpCrAlgo()==null){
			throw new Exception("Otp algorithm can't be null");
		}
		OcraOtp otp = new OcraOtp(otpInfo.getOtpCrAlgo());
		return generateOcraOtp(challenge, otpInfo.getCipherOtpSeed(),serial, otp, deviceAuthentication);
	}
	
	/**
	 * Serial overload of generateSignOtp, with the same checks and the serial forwarded to the
	 * helper.
	 */
	public String generateSignOtp(String challenge,String serial,OtpInfo otpInfo,DeviceAuthentication deviceAuthentication) throws Exception {
		if(challenge==null || otpInfo==null || deviceAuthentication==null){
			throw new Exception("Invalid parameter");
		}
		if(otpInfo.getOtpSignAlgo()==null){
			throw new Exception("Otp algorithm can't be null");
		}
		OcraOtp otp = new OcraOtp(otpInfo.getOtpSignAlgo());
		return generateOcraOtp(challenge, otpInfo.getCipherOtpSeed(), serial, otp, deviceAuthentication);
	}
	
	/**
	 * Same as the serial-less generateTOtp except for how the KEK is obtained.
	 */
	public String generateTOtp(String serial,OtpInfo otpInfo,DeviceAuthentication deviceAuthentication) throws Exception {
		byte[] clearSeed = null;
		byte[] kek = null;
		try{
			if(otpInfo==null || deviceAuthentication==null){
				throw new Exception("Invalid parameter");
			}
			OcraSuite suite = new OcraSuite(otpInfo.getOtpCrAlgo());
			if(!suite.isValidSuite() || suite.getDigits()<=0){
				throw new Exception("Invalid otp length");
			}
			// The KEK is derived using the supplied serial. serial is not null-checked
			// here.
			kek = deviceAuthentication.getKek(serial);
			clearSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));
			return new TOtp(suite.getAlgorithm(),suite.getDigits(),otpInfo.getOtpTimeGap().intValue()).generateTOtp(clearSeed, new Date(), 0L);		
		}catch(CryptoException ce){
			throw new Exception("Invalid seed",ce);
		}finally{
			if(kek!=null){
				Arrays.fill(kek, (byte)0);
			}
			if(clearSeed!=null){
				Arrays.fill(clearSeed, (byte)0);
			}
		}
	}
	

	/**
	 * Serial variant of the helper above, with identical checks, order and cleanup; only the KEK
	 * lookup differs.
	 */
	private String generateOcraOtp(String challenge,String otpSeed,String serial,OcraOtp otp,DeviceAuthentication deviceAuthentication) throws Exception {
		byte[] clearSeed = null;
		byte[] kek = null;
		try{
			if(challenge==null || otpSeed==null || otp==null || deviceAuthentication==null){
				throw new Exception("Invalid parameter");
			}
			if(!otp.getSuite().isValidSuite()){
				throw new Exception("Invalid Otp suite");
			}
			if(challenge.length()>otp.getSuite().getMaxQuestionLength()){
				throw new Exception("Invalid challange code length");
			}
			if(otp.getSuite().getTime()<=0){
				throw new Exception("Invalid Otp suite time");
			}
			kek = deviceAuthentication.getKek(serial);
			clearSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, kek, CryptoUtil.base64Decode(otpSeed));
			// Same derivation as the overload without serial: the challenge goes from decimal
			// to uppercase hex, and the time step is epoch millis divided by step seconds times
			// 1000, also in hex.
			return otp.generateOcra(clearSeed, "", new String((new BigInteger(challenge,10)).toString(16).toUpperCase(Locale.US)), "", "", (new BigInteger("0"+(new Date()).getTime())).divide(new BigInteger(""+otp.getSuite().getTime()*1000L)).toString(16).toUpperCase(Locale.US));
		
		}catch(CryptoException ce){
			throw new Exception("Invalid seed",ce);
		}finally{
			if(kek!=null){
				Arrays.fill(kek, (byte)0);
			}
			if(clearSeed!=null){
				Arrays.fill(clearSeed, (byte)0);
			}
		}
	}

	
	/**
	 * Time-based code for a caller-supplied instant instead of the current clock; the Date goes to
	 * TOtp as given, without a null check here.
	 */
	public String generateTOtp(OtpInfo otpInfo, Date time, DeviceAuthentication deviceAuthentication) throws Exception {
		byte[] clearSeed = null;
		byte[] kek = null;
		try{
			if(otpInfo==null || deviceAuthentication==null){
				throw new Exception("Invalid parameter");
			}
			OcraSuite suite = new OcraSuite(otpInfo.getOtpCrAlgo());
			if(!suite.isValidSuite() || suite.getDigits()<=0){
				throw new Exception("Invalid otp length");
			}
			kek = deviceAuthentication.getKek();
			clearSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));
			return new TOtp(suite.getAlgorithm(),suite.getDigits(),otpInfo.getOtpTimeGap().intValue()).generateTOtp(clearSeed, time, 0L);		
		}catch(CryptoException ce){
			throw new Exception("Invalid seed",ce);
		}finally{
			if(kek!=null){
				Arrays.fill(kek, (byte)0);
			}
			if(clearSeed!=null){
				Arrays.fill(clearSeed, (byte)0);
			}
		}
	}
	
	/**
	 * Combines both variations: the KEK is looked up by serial and the code is computed for the
	 * supplied time.
	 */
	public String generateTOtp(String serial,OtpInfo otpInfo, Date time, DeviceAuthentication deviceAuthentication) throws Exception {
		byte[] clearSeed = null;
		byte[] kek = null;
		try{
			if(otpInfo==null || deviceAuthentication==null){
				throw new Exception("Invalid parameter");
			}
			OcraSuite suite = new OcraSuite(otpInfo.getOtpCrAlgo());
			if(!suite.isValidSuite() || suite.getDigits()<=0){
				throw new Exception("Invalid otp length");
			}
			kek = deviceAuthentication.getKek(serial);
			clearSeed = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, kek, CryptoUtil.base64Decode(otpInfo.getCipherOtpSeed()));
			return new TOtp(suite.getAlgorithm(),suite.getDigits(),otpInfo.getOtpTimeGap().intValue()).generateTOtp(clearSeed, time, 0L);		
		}catch(CryptoException ce){
			throw new Exception("Invalid seed",ce);
		}finally{
			if(kek!=null){
				Arrays.fill(kek, (byte)0);
			}
			if(clearSeed!=null){
				Arrays.fill(clearSeed, (byte)0);
			}
		}
	}
	
}
