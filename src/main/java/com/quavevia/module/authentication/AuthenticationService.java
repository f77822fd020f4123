/*
 * Client side of three request operations: listing pending requests, fetching one request's
 * details and rejecting a request. Each method checks configuration and keys, obtains a KEK from
 * DeviceAuthentication, builds a |-joined plaintext led by the server time, signs it and appends
 * the signature and optional integration key, then ECDH-encrypts it and sends it through an
 * inherited ws* call. The reply must have four |-separated fields, and the first three are
 * verified against the fourth with the server key. The third field decrypts to a |-joined body
 * whose last field is an HMAC-SHA256 over the rest, keyed with the PIN, and the KEK is zeroed in
 * finally once the method ends.
 */
package com.quavevia.module.authentication;

import android.util.Log;

import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Extends WebService for the ws* transport calls and verifyWithServerKey used by every method
 * below.
 */
public class AuthenticationService extends WebService {
	/**
	 * Log tag passed to android.util.Log in the catch blocks of getRequestInfo and rejectRequest.
	 */
	private static String QUAVEVIA="quavevia";
	
	
	/**
	 * Form with withPassword false: the KEK is obtained without the PIN.
	 */
	public final ArrayList<RequestInfo> getPendingRequestInfo(String pin,AccountInfo accountInfo,DeviceAuthentication deviceAuthentication) throws QuaveviaException {
		return getPendingRequestInfo(pin,accountInfo,false,deviceAuthentication);
	}
	
	/**
	 * Delegates with withPassword false, so the KEK comes from deviceAuthentication.getKek()
	 * without the PIN.
	 */
	public final RequestInfo getRequestInfo(String pin,String requestId,AccountInfo accountInfo,DeviceAuthentication deviceAuthentication) throws QuaveviaException {
		return getRequestInfo(pin,requestId,false,accountInfo,deviceAuthentication);
	}

	/**
	 * Delegates with withPassword false; otp and remarks are forwarded into the clientId and
	 * rejectMessage positions of the full form, so they become part of the signed reject
	 * plaintext.
	 */
	public final Boolean rejectRequest(String pin,AccountInfo accountInfo,DeviceInfo deviceInfo,String requestId,String otp,String remarks,DeviceAuthentication deviceAuthentication) throws QuaveviaException {
		return rejectRequest(pin, accountInfo, deviceInfo, requestId, otp, remarks, false, deviceAuthentication);
	}
	
	/**
	 * Returns null, not an empty list, when the server sends an empty payload. Every failure is
	 * thrown as a QuaveviaException.
	 */
	public final ArrayList<RequestInfo> getPendingRequestInfo(String pin,AccountInfo accountInfo,Boolean withPassword,DeviceAuthentication deviceAuthentication) throws QuaveviaException {
	  // Declared outside the try so the finally block can zero whatever key material was obtained,
	  // even when a later step throws.
	  byte[] kek=null;
	  
	  try {		  
		  if (!Configuration.getInstance().isValid())
			throw new Exception("Invalid configuration settings");
		  
		  if (!accountInfo.hasKey())
			throw new Exception("This account doesn't have key");

		  ArrayList<RequestInfo> array=new ArrayList<RequestInfo>();
		  // With withPassword the KEK is derived from the PIN. Otherwise it comes from the device
		  // authentication state.
		  if (withPassword) {
			  kek=deviceAuthentication.getKek(pin);
		  } else {
			  kek=deviceAuthentication.getKek();
		  }
		  
		  CommonService common=new CommonService();
		  // The server time leads the signed plaintext; here it is time|pin, for example "T|1234",
		  // before the signature is appended.
		  String currentTime=common.getServerTime();
		  String integrationKey=Configuration.getInstance().getIntegrationKey();
		  StringBuilder sb=new StringBuilder();
		  
		  sb.append(currentTime);
		  sb.append("|");
		  sb.append(pin);
		  
		  // The signature covers only time|pin; the signature and integration key appended
		  // afterwards sit inside the encrypted envelope but outside the signed bytes.
		  byte[] signData=CryptoUtil.signWithKey(kek,sb.toString().getBytes(),accountInfo.getCipherSignKey());
		  sb.append("|");
		  sb.append(CryptoUtil.base64Encode(signData));
		  
		  if (integrationKey!=null) {
			  sb.append("|");
			  sb.append(integrationKey);
		  }
		  
		  // Encrypted with the KEK, the server's public encryption key and the account's cipher
		  // encryption key, then Base64-encoded for the transport call.
		  byte[] encData=CryptoUtil.ecdhEncryptData(kek,sb.toString().getBytes(),Configuration.getInstance().getServerEncPublicKey(),accountInfo.getCipherEncKey());	
		  String responseData=super.wsGetPendingRequest(accountInfo.getId(),CryptoUtil.base64Encode(encData));
		 
		  // Limit -1 keeps trailing empty fields, so a reply such as "1|x||sig" still yields four
		  // elements and an empty payload can be detected below.
		  String[] responseArray=responseData.split(Pattern.quote("|"),-1);
		  if (responseArray.length!=4) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getPendingRequestInfo errorCode:" + String.valueOf(20022));
			  throw new QuaveviaException(20022,"Invalid server response");
		  }
		  
		  // Fields 0 to 2 are re-joined exactly as received so the signature check runs over the
		  // reply's code, second field and payload.
		  String signatureString=responseArray[0] + "|" + responseArray[1] + "|" + responseArray[2];
		  if (!verifyWithServerKey(signatureString.getBytes("UTF-8"),CryptoUtil.base64Decode(responseArray[3]))) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getPendingRequestInfo errorCode:" + String.valueOf(1001));
			  throw new QuaveviaException(20022,"Invalid signature");
		  }			  
		  
		  // Only code 1 means success; any other parsed code becomes the thrown exception's code.
		  // A non-numeric field throws NumberFormatException, which the generic catch wraps under
		  // 20022.
		  int errorCode=Integer.parseInt(responseArray[0]);
		  if (errorCode!=1) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getPendingRequestInfo errorCode:" + String.valueOf(errorCode));
			  throw new QuaveviaException(errorCode,"Server response with error : " + String.valueOf(errorCode));
		  }
		  
		  // An empty payload short-circuits before decryption, so callers get null rather than an
		  // empty list.
		  if (responseArray[2].equals("")) {
			  return null;
		  }
		  
		  byte[] responseResult=CryptoUtil.base64Decode(responseArray[2]);
		  byte[] decData=CryptoUtil.ecdhDecryptData(kek,responseResult,Configuration.getInstance().getServerEncPublicKey(),accountInfo.getCipherEncKey());
		  String[] decodeResult=new String(decData).split(Pattern.quote("|"), -1);
		  // Rebuilds every decrypted field except the last, joined with |, as the HMAC input; for
		  // "a|b|H" it yields "a|b" and H is the expected MAC. The inner test keeps a trailing
		  // separator off the last field.
		  sb.delete(0,sb.length());
		  for (int i=0;i<decodeResult.length-1;i++) {
			  sb.append(decodeResult[i]);
			  
			  if (i!=decodeResult.length-1-1) {
				  sb.append("|");
			  }
		  }
		  
		  // HMAC-SHA256 keyed with the PIN's UTF-8 bytes, hex-encoded and compared ignoring case
		  // with the last decrypted field; a mismatch throws 20018.
		  byte[] hmacData=CryptoUtil.hmac("HmacSHA256",pin.getBytes("UTF-8"),sb.toString().getBytes("UTF-8"));
		  String newHmac=Utils.byte2Hex(hmacData);
		  if (!newHmac.equalsIgnoreCase(decodeResult[decodeResult.length-1])) {
			  throw new QuaveviaException(20018,"Invalid data integrity");			  
		  }
		  
		  // Records are separated by commas in the decrypted text; within a record, field 0 is the
		  // request id, 1 the request time, 2 the integer type and 3 the client id. A non-numeric
		  // type or a record with fewer than four fields throws and is wrapped under 20022.
		  String[] requestInfoArray=(new String(decData)).split(Pattern.quote(","),-1);
		  
		  for (int i=0;i<requestInfoArray.length;i++) {
			  String[] requestInfoPartArray=(new String(requestInfoArray[i])).split(Pattern.quote("|"),-1);
			  RequestInfo requestInfo=new RequestInfo();
			  
			  requestInfo.setRequestId(requestInfoPartArray[0]);
			  requestInfo.setType(Integer.valueOf(requestInfoPartArray[2]));
			  requestInfo.setClientId(requestInfoPartArray[3]);
			  requestInfo.setRequestTime(requestInfoPartArray[1]);
			  
			  array.add(requestInfo);
		  }
		  
		  return array;
	  } catch (QuaveviaException e) {
		  // QuaveviaException is logged and rethrown unchanged so server error codes reach the
		  // caller; any other exception is wrapped with code 20022 and its message.
		  Logger.log(Logger.ERROR,this.getClass(),"fn:getPendingRequestInfo :" + Utils.getStackTrace(e));
		  throw e;
	  } catch (Exception e) {
		  Logger.log(Logger.ERROR,this.getClass(),"fn:getPendingRequestInfo :" + Utils.getStackTrace(e));
		  throw new QuaveviaException(20022,e.getMessage());
	  } finally {
		  // Zeroes the KEK on every exit, whether the method returns or throws.
		  if (kek!=null)
			  Arrays.fill(kek, (byte)0);
	  }
	}

	/**
	 * Signs time|pin|requestId and expects a decrypted body of 9 fields plus an HMAC, or 10 plus
	 * an HMAC when field 7 selects CR. Returns a populated RequestInfo or throws, with 20022 as
	 * the default code.
	 */
	public final RequestInfo getRequestInfo(String pin,String requestId,Boolean withPassword,AccountInfo accountInfo,DeviceAuthentication deviceAuthentication) throws QuaveviaException {
	  byte[] kek=null;
	  
	  try {
		  if (!Configuration.getInstance().isValid())
			throw new Exception("Invalid configuration settings");
		  
		  if (!accountInfo.hasKey())
			throw new Exception("This account doesn't have key");
		  
		  if (withPassword) {
			  kek=deviceAuthentication.getKek(pin);
		  } else {
			  kek=deviceAuthentication.getKek();
		  }
		  String integrationKey=Configuration.getInstance().getIntegrationKey();
		  CommonService common=new CommonService();
		  String currentTime=common.getServerTime();
		  StringBuilder sb=new StringBuilder();
		  
		  sb.append(currentTime);
		  sb.append("|");
		  sb.append(pin);
		  sb.append("|");
		  sb.append(requestId);
		  
		  byte[] signData=CryptoUtil.signWithKey(kek,sb.toString().getBytes(),accountInfo.getCipherSignKey());
		  sb.append("|");
		  sb.append(CryptoUtil.base64Encode(signData));
		  
		  if (integrationKey!=null) {
			  sb.append("|");
			  sb.append(integrationKey);
		  }
		  
		  byte[] encData=CryptoUtil.ecdhEncryptData(kek,sb.toString().getBytes(),Configuration.getInstance().getServerEncPublicKey(),accountInfo.getCipherEncKey());	
		  String responseData=super.wsGetRequest(accountInfo.getId(),CryptoUtil.base64Encode(encData));
		  
		  String[] responseArray=responseData.split(Pattern.quote("|"),-1);
		  if (responseArray.length!=4) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo errorCode:" + String.valueOf(20022));
			  throw new QuaveviaException(20022,"Invalid server response");
		  }
		  
		  String signatureString=responseArray[0] + "|" + responseArray[1] + "|" + responseArray[2];
		  if (!verifyWithServerKey(signatureString.getBytes("UTF-8"),CryptoUtil.base64Decode(responseArray[3]))) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo errorCode:" + String.valueOf(20022));
			  throw new QuaveviaException(20022,"Invalid signature");
		  }			  
		  
		  int errorCode=Integer.parseInt(responseArray[0]);
		  if (errorCode!=1) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo errorCode:" + String.valueOf(errorCode));
			  throw new QuaveviaException(errorCode,"Server response with error : " + String.valueOf(errorCode));
		  }
		  
		  byte[] responseResult=CryptoUtil.base64Decode(responseArray[2]);
		  byte[] decData=CryptoUtil.ecdhDecryptData(kek,responseResult,Configuration.getInstance().getServerEncPublicKey(),accountInfo.getCipherEncKey());
		  String[] decodeResult=new String(decData).split(Pattern.quote("|"), -1);
		  
		  // More than 11 decrypted fields are rejected here; a body too short to have index 7
		  // throws ArrayIndexOutOfBoundsException, which the generic catch wraps under 20022.
		  if (decodeResult.length>11) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo errorCode:" + String.valueOf(20022));
			  throw new QuaveviaException(20022,"Invalid server response");			  
		  }
		  sb.delete(0,sb.length());
		  for (int i=0;i<decodeResult.length-1;i++) {
			  sb.append(decodeResult[i]);
			  
			  if (i!=decodeResult.length-1-1) {
				  sb.append("|");
			  }
		  }
		  // The HMAC-stripped body is split again, so requestInfoArray has one element fewer than
		  // decodeResult.
		  String[] requestInfoArray=sb.toString().split(Pattern.quote("|"), -1);
		  
		  RequestInfo ri=new RequestInfo();
		  // Field 7 selects the method: "5" CR, "6" SOFT_CERT, "7" AUDIO_PASS; any other value
		  // fails under code 20022 with the 20023 error text.
		  if (requestInfoArray[7].equals("5")) {
			  ri.setAuthenticationMethod(AuthenticationMethod.CR);
		  } else if (requestInfoArray[7].equals("6")) {
			  ri.setAuthenticationMethod(AuthenticationMethod.SOFT_CERT);
		  } else if (requestInfoArray[7].equals("7")) {
			  ri.setAuthenticationMethod(AuthenticationMethod.AUDIO_PASS);
		  } else {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo errorCode:" + String.valueOf(20022));
			  Log.e(this.getClass().toString(),"Unknow authentication type (" + requestInfoArray[7] + ")");
			  throw new QuaveviaException(20022,ErrorDetails.getErrorString(20023));
		  }
		  // CR carries an extra Base64 details field at index 9, so it expects 10 fields and the
		  // others 9. The HMAC then sits at decodeResult[totalArguments], index 10 for CR and 9
		  // otherwise.
		  Integer totalArguments=9;
		  if (ri.getAuthenticationMethod()==AuthenticationMethod.CR) {
			  totalArguments=10;
		  }
		  
		  if (requestInfoArray.length!=totalArguments) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo errorCode:" + String.valueOf(20022));
			  throw new QuaveviaException(20022,ErrorDetails.getErrorString(20022));
		  }

		  byte[] hmacData=CryptoUtil.hmac("HmacSHA256",pin.getBytes("UTF-8"),sb.toString().getBytes("UTF-8"));
		  String newHmac=Utils.byte2Hex(hmacData);
		  if (!newHmac.equalsIgnoreCase(decodeResult[totalArguments])) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo errorCode:" + String.valueOf(20022));
			  throw new QuaveviaException(20022,"Invalid response data integrity");			  
		  }		  
		  
		  // The account id and request id come from the caller; every other field is read from the
		  // decrypted body by position.
		  ri.setAccountId(accountInfo.getId());
		  ri.setUsername(requestInfoArray[1]);
		  ri.setCompanyName(requestInfoArray[2]);
		  ri.setAppName(requestInfoArray[3]);
		  ri.setLocation(requestInfoArray[5]);
		  ri.setIp(requestInfoArray[4]);
		  ri.setRandomString(requestInfoArray[8]);
		  ri.setRequestId(requestId);
		  if (ri.getAuthenticationMethod()==AuthenticationMethod.CR) {
			  // Details are decoded from Base64 into a String only for CR requests.
			  ri.setDetails(new String(Utils.base64Decode(requestInfoArray[9])));
		  }
		  // Field 6 is read as epoch milliseconds and formatted with the default locale's date and
		  // time styles; a non-numeric value only leaves date and time unset instead of failing
		  // the call.
		  try {
			  Date date=new Date(Long.parseLong(requestInfoArray[6]));			 
			  ri.setRequestDate(DateFormat.getDateInstance().format(date));
			  ri.setRequestTime(DateFormat.getTimeInstance().format(date));
		  } catch (NumberFormatException e) {
			  e.printStackTrace();
		  }
		  
		  return ri;
	  } catch (QuaveviaException e) {
		  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo :" + Utils.getStackTrace(e));
		  e.printStackTrace();
		  Log.e(QUAVEVIA,e.getMessage());
		  throw e;
	  } catch (Exception e) {
		  Logger.log(Logger.ERROR,this.getClass(),"fn:getRequestInfo :" + Utils.getStackTrace(e));
		  e.printStackTrace();
		  throw new QuaveviaException(20022,e.getMessage());
	  } finally {
		  if (kek!=null)
			  Arrays.fill(kek, (byte)0);
	  }
	}
	
	/**
	 * Uses the device's keys instead of the account's and signs
	 * time|accountId|requestId|clientId|rejectMessage. Returns true or throws, with 20024 as the
	 * default code.
	 */
	public final Boolean rejectRequest(String pin,AccountInfo accountInfo,DeviceInfo deviceInfo,String requestId,String clientId,String rejectMessage,Boolean withPassword,DeviceAuthentication deviceAuthentication) throws QuaveviaException {
	  byte[] kek=null;
		  
	  try {
		  if (!Configuration.getInstance().isValid())
			throw new Exception("Invalid configuration settings");
		  
		  // The device key is checked here, not the account key, because signing and encryption
		  // below use deviceInfo's cipher keys.
		  if (!deviceInfo.hasDeviceKey())
			throw new Exception("No device key");
		  
		  if (withPassword) {
			  kek=deviceAuthentication.getKek(pin);
		  } else {
			  kek=deviceAuthentication.getKek();
		  }
		  String integrationKey=Configuration.getInstance().getIntegrationKey();
		  CommonService common=new CommonService();
		  String currentTime=common.getServerTime();
		  StringBuilder sb=new StringBuilder();
		  
		  sb.append(currentTime);
		  sb.append("|");
		  sb.append(accountInfo.getId());
		  sb.append("|");
		  sb.append(requestId);
		  sb.append("|");
		  sb.append(clientId);
		  sb.append("|");
		  sb.append(rejectMessage);
		  
		  byte[] signData=CryptoUtil.signWithKey(kek,sb.toString().getBytes(),deviceInfo.getCipherSignKey());
		  sb.append("|");
		  sb.append(CryptoUtil.base64Encode(signData));
		  
		  if (integrationKey!=null) {
			  sb.append("|");
			  sb.append(integrationKey);
		  }
		  
		  byte[] encData=CryptoUtil.ecdhEncryptData(kek,sb.toString().getBytes(),Configuration.getInstance().getServerEncPublicKey(),deviceInfo.getCipherEncKey());
		  String responseData=super.wsRejectRequest(pin,CryptoUtil.base64Encode(encData));
		  
		  String[] responseArray=responseData.split(Pattern.quote("|"),-1);
		  if (responseArray.length!=4) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:rejectRequest errorCode:" + String.valueOf(20024));
			  throw new QuaveviaException(20024,"Invalid server response");
		  }
		  
		  String signatureString=responseArray[0] + "|" + responseArray[1] + "|" + responseArray[2];
		  if (!verifyWithServerKey(signatureString.getBytes("UTF-8"),CryptoUtil.base64Decode(responseArray[3]))) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:rejectRequest errorCode:" + String.valueOf(20024));
			  throw new QuaveviaException(20024,"Invalid signature");
		  }

		  // Unlike the other calls, the payload is decrypted and HMAC-checked before the server
		  // code is read, so a failing reply still needs a valid decryptable body.
		  byte[] responseResult=CryptoUtil.base64Decode(responseArray[2]);
		  byte[] decData=CryptoUtil.ecdhDecryptData(kek,responseResult,Configuration.getInstance().getServerEncPublicKey(),deviceInfo.getCipherEncKey());
		  String[] decodeResult=new String(decData).split(Pattern.quote("|"), -1);
		  // The body must be exactly value|hmac, so the loop below yields only field 0 as the HMAC
		  // input.
		  if (decodeResult.length!=2) {
			  throw new QuaveviaException(20024,"Invalid server response. Server response size is : " + String.valueOf(responseArray.length));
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
		  if (!newHmac.equalsIgnoreCase(decodeResult[1])) {
			  throw new QuaveviaException(20024,"Invalid data integrity");			  
		  }
		  
		  // A code other than 1 is thrown with the ErrorDetails text for that code as the message.
		  int errorCode=Integer.parseInt(responseArray[0]);
		  if (errorCode!=1) {
			  Logger.log(Logger.ERROR,this.getClass(),"fn:rejectRequest errorCode:" + String.valueOf(errorCode));
			  throw new QuaveviaException(errorCode,ErrorDetails.getErrorString(errorCode));
		  }
		  
		  return true;
	  } catch (QuaveviaException e) {
		  Logger.log(Logger.ERROR,this.getClass(),"fn:rejectRequest :" + Utils.getStackTrace(e));
		  e.printStackTrace();
		  Log.e(QUAVEVIA,e.getMessage());
		  throw e;
	  } catch (Exception e) {
		  Logger.log(Logger.ERROR,this.getClass(),"fn:rejectRequest :" + Utils.getStackTrace(e));
		  e.printStackTrace();
		  throw new QuaveviaException(20024,e.getMessage());
	  } finally {
		  if (kek!=null)
			  Arrays.fill(kek, (byte)0);
	  }
	}
}
