/*
 * Approves a challenge-response request for an account. approve obtains a KEK, generates a CR OTP
 * through OtpOperation, builds a fixed-position |-joined plaintext ending in a device fingerprint,
 * signs it with the account key and sends it encrypted through the inherited wsApproveRequestCr.
 * The reply goes through the same four-field signature check, server code check and PIN-keyed HMAC
 * check as the base class calls, and success returns true. Failures are thrown as
 * QuaveviaException, mostly with code 20025, and the KEK is zeroed in finally.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.Account;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.otp.OtpOperation;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Adds CR approval to the request queries and rejection inherited from AuthenticationService.
 */
public class CrAuthentication extends AuthenticationService {
	/**
	 * Delegates with withPassword false, so neither the KEK nor the OTP generation takes the PIN.
	 */
	public final Boolean approve(String pin,String challenge,Account account,String operation,String requestId,String otp,DeviceAuthentication deviceAuthentication,String operationType) throws QuaveviaException {
		return approve(pin,challenge,false,account,operation,requestId,otp,deviceAuthentication,operationType);
	}
	
	public final Boolean approve(String pin,String challenge,Boolean withPassword,Account account,String operation,String requestId,String otp,DeviceAuthentication deviceAuthentication,String operationType) throws QuaveviaException {
	  byte[] kek=null;
	  
	  try {
		  if (!account.getAccountInfo().hasKey()) 		
			throw new Exception("This account doesn't have key");
		  
		  // The account id must be non-null and non-empty; InvalidParameterException is caught by
		  // the generic catch and rethrown under 20025.
		  if (account.getAccountInfo().getId()==null||account.getAccountInfo().getId().equals("")) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve Account Cipher Encryption Key can't empty");
			  throw new InvalidParameterException("Account Cipher Encryption Key can't empty");			 
		  }
		  
		  if (!Configuration.getInstance().isValid())
			throw new Exception("Invalid configuration settings");
		    
		  // As with the OTP below, the withPassword path derives the KEK from the PIN.
		  if (withPassword) {
			  kek=deviceAuthentication.getKek(pin);
		  } else {
			  kek=deviceAuthentication.getKek();
		  }
		  // The fingerprint is derived from the PIN, challenge and operation and becomes the last
		  // signed field.
		  String fingerPrint=genDeviceFingerPrint(pin, challenge, operation);
		  CommonService common=new CommonService();
		  String serverTimestamp=common.getServerTime();
		  OtpOperation otpOperation=new OtpOperation();
		  String integrationKey=Configuration.getInstance().getIntegrationKey();
		  StringBuilder sb=new StringBuilder();
		  byte[] signData;
		  
		  // Only the withPassword variant passes the PIN to OTP generation.
		  String thisOtp;
		  if (withPassword) {
			  thisOtp=otpOperation.generateCrOtp(operationType, pin, account.getOtpInfo(), deviceAuthentication);
		  } else {
			  thisOtp=otpOperation.generateCrOtp(operationType, account.getOtpInfo(), deviceAuthentication);
		  }	  
				  
		  // The plaintext order is
		  // time|pin|operation|generatedOtp|operationType|requestId|otp|fingerprint; a null
		  // requestId or otp becomes an empty field so positions stay fixed, for example
		  // "T|P|op|O|t|||F".
		  sb.append(serverTimestamp);
		  sb.append("|");
		  sb.append(pin);
		  sb.append("|");
		  sb.append(operation);
		  sb.append("|");
		  sb.append(thisOtp);
		  sb.append("|");
		  sb.append(operationType);
		  sb.append("|");
		  sb.append(requestId==null?"":requestId);
		  sb.append("|");
		  sb.append(otp!=null?otp:"");
		  sb.append("|");
		  sb.append(fingerPrint);

		  signData=CryptoUtil.signWithKey(kek,sb.toString().getBytes(),account.getAccountInfo().getCipherSignKey());		  

		 // A null signature stops before encryption with code 20025 and the 20043 error text.
		 if (signData==null) {
			 Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve " + ErrorDetails.getErrorString(20043));
			 throw new QuaveviaException(20025,ErrorDetails.getErrorString(20043));
		 }
		  sb.append("|");
		  sb.append(CryptoUtil.base64Encode(signData));
		  
		  if (integrationKey!=null) {
			  sb.append("|");
			  sb.append(integrationKey);
		  }	  
		  
		  
		  byte[] encData=CryptoUtil.ecdhEncryptData(kek,sb.toString().getBytes(),Configuration.getInstance().getServerEncPublicKey(),account.getAccountInfo().getCipherEncKey());
		  String responseData=super.wsApproveRequestCr(account.getAccountInfo().getId(),CryptoUtil.base64Encode(encData));
		  String[] responseArray=responseData.split(Pattern.quote("|"),-1);
		  if (responseArray.length!=4) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve Invalid server response");
			  throw new QuaveviaException(20025,"Invalid server response");
		  }		  
		  
		  String signatureString=responseArray[0] + "|" + responseArray[1] + "|" + responseArray[2];
		  // A signature mismatch fails with code 20025 and the 20033 error text before the server
		  // code is parsed.
		  if (!verifyWithServerKey(signatureString.getBytes("UTF-8"),CryptoUtil.base64Decode(responseArray[3]))) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve " + ErrorDetails.getErrorString(20033));
			  throw new QuaveviaException(20025,ErrorDetails.getErrorString(20033));
		  }		  
		  
		  // Here the server code is checked before decryption, so an error reply needs only a
		  // valid signature to surface its code.
		  int errorCode=Integer.parseInt(responseArray[0]);
		  if (errorCode!=1) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve errorCode:" + String.valueOf(errorCode));
			  throw new QuaveviaException(errorCode,"Server response with error : " + String.valueOf(errorCode));
		  }	  
		 
		  byte[] responseResult=CryptoUtil.base64Decode(responseArray[2]);
		  byte[] decData=CryptoUtil.ecdhDecryptData(kek,responseResult,Configuration.getInstance().getServerEncPublicKey(),account.getAccountInfo().getCipherEncKey());
		  String[] decodeResult=new String(decData).split(Pattern.quote("|"), -1);
		  // The body must be exactly value|hmac; any other count fails with 20025 before the HMAC
		  // check.
		  if (decodeResult.length!=2) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve Invalid server response");
			  throw new QuaveviaException(20025,"Invalid server response");			  
		  }
		  
		  sb.delete(0,sb.length());
		  for (int i=0;i<decodeResult.length-1;i++) {
			  sb.append(decodeResult[i]);
			  
			  if (i!=decodeResult.length-1-1) {
				  sb.append("|");
			  }
		  }
		  
		  byte[] hmacData=CryptoUtil.hmac("HmacSHA256",pin.getBytes("UTF-8"),sb.toString().getBytes("UTF-8"));
		  String newHmac=Utils.byte2Hex(hmacData);
		  // Returns true only when the PIN-keyed HMAC of field 0 matches field 1, ignoring hex
		  // case; otherwise throws 20025.
		  if (newHmac.equalsIgnoreCase(decodeResult[decodeResult.length-1])) {
			  return true;
		  } else {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve Invalid server data integrity");
			  throw new QuaveviaException(20025,"Invalid server data integrity");			  
		  }
	  } catch (QuaveviaException e) {
		  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve " + Utils.getStackTrace(e));
		  e.printStackTrace();		  
		  throw e;
	  } catch (Exception e) {
		  Logger.log(Logger.ERROR,this.getClass(),"fn:CrAuthentication:approve " + Utils.getStackTrace(e));
		  // Non-Quavevia exceptions are wrapped under 20025, with the full stack trace text as the
		  // message.
		  throw new QuaveviaException(20025,Utils.getStackTrace(e));
	  } finally {
		  // Zeroes the KEK whether approve returns true or throws.
		  if (kek!=null)
			  Arrays.fill(kek, (byte)0);
	  }
	}
}
