/*
 * Runs a mobile PKI approval round trip with the authentication server and reports success only
 * when the server's reply checks out. approve builds a pipe-separated challenge, signs it with the
 * device kek and the account's cipher sign key, ECDH-encrypts it for the server and posts it
 * through the inherited wsApproveRequestMobilePKI. The reply's server signature is then verified,
 * its status code checked, its payload decrypted with the same kek, and the HMAC inside it
 * compared. approved follows the same path but takes the server time, fingerprint and signature
 * from the caller; getServerTime and getDeviceFingerPrint can supply the first two beforehand.
 * Both methods zero the kek on every exit.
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

import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.regex.Pattern;

public class SMMobilePKIAuthentication extends AuthenticationService {

	/**
	 * Returns true or throws; it never returns false. QuaveviaException passes through with its
	 * own code, and any other failure is wrapped as code 20025.
	 */
	public final Boolean approve(String userId, String deviceUUID, Boolean hpass, Account account, String transactionId, String extra2, String extra3, DeviceAuthentication deviceAuthentication, PublicKey senderKey) throws QuaveviaException {
		byte[] kek = null;
		
		try {
			if(!account.getAccountInfo().hasKey()){
		    	throw new Exception("This account doesn't have key");
		    }
			
			// The account id checked here is the one sent with the request below.
			// InvalidParameterException is not a QuaveviaException, so it leaves through the
			// generic catch as code 20025.
			if(account.getAccountInfo().getId()==null || account.getAccountInfo().getId().equals("")){
			    Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Account Cipher Encryption Key can't empty");
			    throw new InvalidParameterException("Account Cipher Encryption Key can't empty");
			}
		    	
		    if(!Configuration.getInstance().isValid()){
		    	throw new Exception("Invalid configuration settings");
		    }
		    
           	 // The same kek signs the challenge, encrypts it and decrypts the reply, so
           	 // the branch taken here must match for all three steps.
           	 if(hpass){
           		kek = deviceAuthentication.getKek(userId);
           	 }else{
           		kek = deviceAuthentication.getKek();
           	 }
		    	
		    CommonService service = new CommonService();
		    String serverTime = service.getServerTime();
		    // The fingerprint binds userId, deviceUUID and transactionId, so the same three values
		    // must be used whenever it is rebuilt for this transaction.
		    String deviceFingerPrint = genDeviceFingerPrint(userId,deviceUUID,transactionId);
		    String integrationKey = Configuration.getInstance().getIntegrationKey();
		    
		    // The signed part has seven fields in the order serverTime|userId|transactionId|base64
		    // sender key|extra3|extra2|fingerprint. extra3 comes before extra2, and a null extra
		    // becomes an empty field, so the field count stays at seven.
		    StringBuilder challengeBuilder = new StringBuilder();
		    challengeBuilder.append(serverTime);
		    challengeBuilder.append("|");
		    challengeBuilder.append(userId);
		    challengeBuilder.append("|");
		    challengeBuilder.append(transactionId);
		    challengeBuilder.append("|");
		    challengeBuilder.append(CryptoUtil.base64Encode(senderKey.getEncoded()));
		    challengeBuilder.append("|");
		    challengeBuilder.append(extra3==null?"":extra3);
		    challengeBuilder.append("|");
		    challengeBuilder.append(extra2==null?"":extra2);
		    challengeBuilder.append("|");
		    challengeBuilder.append(deviceFingerPrint);
		    
		    // Only the seven fields built so far are signed; the signature and the optional
		    // integration key are appended after it.
		    byte[] signature = CryptoUtil.signWithKey(kek,challengeBuilder.toString().getBytes(),account.getAccountInfo().getCipherSignKey());
		    if(signature==null){
		    	Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+ErrorDetails.getErrorString(20043));
				throw new QuaveviaException(20025, ErrorDetails.getErrorString(20043));	
		    }
		    
		    challengeBuilder.append("|");
		    challengeBuilder.append(CryptoUtil.base64Encode(signature));
		    
		    // The integration key is appended only when one is configured, so the encrypted
		    // payload carries eight or nine fields.
		    if(integrationKey!=null){
		    	challengeBuilder.append("|");
		    	challengeBuilder.append(integrationKey);
		    }
		    
		    byte[] encData = CryptoUtil.ecdhEncryptData(kek, challengeBuilder.toString().getBytes(),Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
		    String encodedData = CryptoUtil.base64Encode(encData);
		    
		    String response = super.wsApproveRequestMobilePKI(account.getAccountInfo().getId(), encodedData);
		    // A limit of -1 keeps trailing empty fields, so "1|a|b|" splits into four parts with
		    // an empty last part instead of three.
		    String res[] = response.split(Pattern.quote("|"), -1);
			if(res.length!=4){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Invalid server response");
				throw new QuaveviaException(20025,"Invalid server response");
			}
			
			// res[3] is a base64 signature over the first three fields joined again with pipes.
			// res[1] is covered by that signature but is not read afterwards.
			if(!verifyWithServerKey((res[0]+"|"+res[1]+"|"+res[2]).getBytes("UTF-8"),CryptoUtil.base64Decode(res[3]))){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+ErrorDetails.getErrorString(20033));
				throw new QuaveviaException(20025, ErrorDetails.getErrorString(20033));	
		    }
			
			// A non-numeric status field throws NumberFormatException, which the generic catch
			// turns into code 20025.
			int errorCode = Integer.parseInt(res[0]);
			
			// 1 is the only success code. Any other code is thrown with the server's own number
			// and passes through the first catch unchanged.
			if(errorCode!=1){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve errorCode:"+errorCode);
				throw new QuaveviaException(errorCode,"Server response with error : "+errorCode);
			}
			
			// res[2] is decrypted with the same kek and keys used for the request. The plaintext
			// must be data|hmac, exactly two parts.
			byte[] decData = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(res[2]),Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
			String decRes[] = new String(decData).split(Pattern.quote("|"), -1);
			if(decRes.length!=2){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Invalid server response");
				throw new QuaveviaException(20025,"Invalid server response");
			}
			
			// With two parts the loop runs once, for i=0, and adds no pipe, so the builder ends up
			// holding exactly decRes[0]. For example, "abc|9f3e" rebuilds "abc". Data that itself
			// contains a pipe splits into three parts and is rejected above.
			challengeBuilder.delete(0, challengeBuilder.length());
			for(int i=0;i<decRes.length-1;i++){
				challengeBuilder.append(decRes[i]);
				if(i!=decRes.length-1-1) challengeBuilder.append("|");
			}
			
			// HMAC-SHA256 is keyed with the UTF-8 bytes of userId, hex-encoded, and compared
			// case-insensitively with the last part.
			String checkHash = Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", userId.getBytes("UTF-8"),challengeBuilder.toString().getBytes("UTF-8")));
			
			if(!checkHash.equalsIgnoreCase(decRes[decRes.length-1])){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Invalid server data integrity");
				throw new QuaveviaException(20025,"Invalid server data integrity");
			}
			return true;
		}catch (QuaveviaException e) {
		    Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+Utils.getStackTrace(e));
		    e.printStackTrace();
		    throw e;      
		}catch (Exception e) { 
		    Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+Utils.getStackTrace(e));
			throw new QuaveviaException(20025,Utils.getStackTrace(e));
		}finally{
			// Zeroing here clears the kek on every exit, including thrown errors.
			if(kek!=null) Arrays.fill(kek, (byte) 0);
		}
	}
	
	/**
	 * Has the same checks and reply handling as approve, but signs nothing: serverTime,
	 * deviceFingerPrint and sign come from the caller and sit where approve places its own values.
	 * They must therefore be produced for the same userId, transactionId, sender key and extras.
	 * Here the kek only encrypts the request and decrypts the reply.
	 */
	public final Boolean approved(String userId, String deviceUUID, Boolean hpass, Account account, String transactionId, String extra2, String extra3, DeviceAuthentication deviceAuthentication, PublicKey senderKey, String serverTime, String deviceFingerPrint, byte[] sign) throws QuaveviaException {
		byte[] kek = null;
		
		try {
			if(!account.getAccountInfo().hasKey()){
		    	throw new Exception("This account doesn't have key");
		    }
			
			if(account.getAccountInfo().getId()==null || account.getAccountInfo().getId().equals("")){
			    Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Account Cipher Encryption Key can't empty");
			    throw new InvalidParameterException("Account Cipher Encryption Key can't empty");
			}
		    	
		    if(!Configuration.getInstance().isValid()){
		    	throw new Exception("Invalid configuration settings");
		    }
		    
           	 if(hpass){
           		kek = deviceAuthentication.getKek(userId);
           	 }else{
           		kek = deviceAuthentication.getKek();
           	 }
		    
		    String integrationKey = Configuration.getInstance().getIntegrationKey();
		    
		    StringBuilder challengeBuilder = new StringBuilder();
		    challengeBuilder.append(serverTime);
		    challengeBuilder.append("|");
		    challengeBuilder.append(userId);
		    challengeBuilder.append("|");
		    challengeBuilder.append(transactionId);
		    challengeBuilder.append("|");
		    challengeBuilder.append(CryptoUtil.base64Encode(senderKey.getEncoded()));
		    challengeBuilder.append("|");
		    challengeBuilder.append(extra3==null?"":extra3);
		    challengeBuilder.append("|");
		    challengeBuilder.append(extra2==null?"":extra2);
		    challengeBuilder.append("|");
		    challengeBuilder.append(deviceFingerPrint);
		    challengeBuilder.append("|");
		    // The caller's signature is base64-encoded and appended right after the fingerprint,
		    // the same position approve gives its own signature.
		    challengeBuilder.append(CryptoUtil.base64Encode(sign));
		    
		    if(integrationKey!=null){
		    	challengeBuilder.append("|");
		    	challengeBuilder.append(integrationKey);
		    }
		    
		    byte[] encData = CryptoUtil.ecdhEncryptData(kek, challengeBuilder.toString().getBytes(),Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
		    String encodedData = CryptoUtil.base64Encode(encData);
		    
		    String response = super.wsApproveRequestMobilePKI(account.getAccountInfo().getId(), encodedData);
		    String res[] = response.split(Pattern.quote("|"), -1);
			if(res.length!=4){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Invalid server response");
				throw new QuaveviaException(20025,"Invalid server response");
			}
			
			if(!verifyWithServerKey((res[0]+"|"+res[1]+"|"+res[2]).getBytes("UTF-8"),CryptoUtil.base64Decode(res[3]))){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+ErrorDetails.getErrorString(20033));
				throw new QuaveviaException(20025, ErrorDetails.getErrorString(20033));	
		    }
			
			int errorCode = Integer.parseInt(res[0]);
			
			if(errorCode!=1){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve errorCode:"+errorCode);
				throw new QuaveviaException(errorCode,"Server response with error : "+errorCode);
			}
			
			byte[] decData = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(res[2]),Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
			String decRes[] = new String(decData).split(Pattern.quote("|"), -1);
			if(decRes.length!=2){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Invalid server response");
				throw new QuaveviaException(20025,"Invalid server response");
			}
			
			challengeBuilder.delete(0, challengeBuilder.length());
			for(int i=0;i<decRes.length-1;i++){
				challengeBuilder.append(decRes[i]);
				if(i!=decRes.length-1-1) challengeBuilder.append("|");
			}
			
			String checkHash = Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", userId.getBytes("UTF-8"),challengeBuilder.toString().getBytes("UTF-8")));
			
			if(!checkHash.equalsIgnoreCase(decRes[decRes.length-1])){
				Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve Invalid server data integrity");
				throw new QuaveviaException(20025,"Invalid server data integrity");
			}
			return true;
		}catch (QuaveviaException e) {
		    Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+Utils.getStackTrace(e));
		    e.printStackTrace();
		    throw e;      
		}catch (Exception e) { 
		    Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+Utils.getStackTrace(e));
			throw new QuaveviaException(20025,Utils.getStackTrace(e));
		}finally{
			if(kek!=null) Arrays.fill(kek, (byte) 0);
		}
	}

	/**
	 * Delegates to the inherited genDeviceFingerPrint with transactionId as the third input,
	 * matching the value approve computes internally.
	 */
	public final String getDeviceFingerPrint(String userId, String deviceUUID,String transactionId){
		return genDeviceFingerPrint(userId, deviceUUID, transactionId);
	}

	/**
	 * Only QuaveviaException can arise here; it is logged under the approve label and rethrown
	 * unchanged.
	 */
	public final String getServerTime() throws QuaveviaException{
		try {
		    CommonService service = new CommonService();
		    return service.getServerTime();
		}catch (QuaveviaException e) {
		    Logger.log(Logger.ERROR, getClass(), "fn:SMMobilePKIAuthentication:approve "+Utils.getStackTrace(e));
		    e.printStackTrace();
		    throw e;      
		}
	}

}
