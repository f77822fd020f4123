/*
 * Prepares a soft-certificate approval session locally instead of posting to the server. approve
 * checks the configuration and the account key, fetches the kek and the server time, then hands
 * them to generateApprovalUrl. generateApprovalUrl signs and ECDH-encrypts a pipe-separated
 * payload. The result is a SoftCertInfo holding the approval URL, the username, the encrypted
 * session string and a web-safe hash of the server encryption key. Both methods zero the kek when
 * they exit.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;

import java.util.Arrays;

public class SoftCertAuthentication extends AuthenticationService{
		
	public SoftCertAuthentication(){}
	
	/**
	 * The payload is gid|tid|tmsg|fingerprint|serverTime, and the signature is appended after it.
	 * Here the fingerprint is derived from gid, not from a transaction id. The caller's kek
	 * array is zeroed on exit, so it cannot be reused after this call.
	 */
	private SoftCertInfo generateApprovalUrl(String userId, String serverTime, String deviceUUID, String tid, String tmsg, byte[] kek,String gid, AccountInfo accountInfo) throws Exception{
	    byte[] encData = null; 
	    SoftCertInfo softCertInfo = null;
	    try{
		    String integrationKey = Configuration.getInstance().getIntegrationKey();
		    StringBuilder encDataBuilder = new StringBuilder();
		    encDataBuilder.append(gid);
		    encDataBuilder.append("|");
		    encDataBuilder.append(tid);
		    encDataBuilder.append("|");
		    encDataBuilder.append(tmsg);
		    encDataBuilder.append("|");
		    encDataBuilder.append(genDeviceFingerPrint(userId,deviceUUID,gid));
		    encDataBuilder.append("|");
		    encDataBuilder.append(serverTime);
		    
		    // Only the five payload fields are signed; the signature and the optional integration
		    // key are appended after them.
		    byte[] signature = CryptoUtil.signWithKey(kek,encDataBuilder.toString().getBytes(),accountInfo.getCipherSignKey());
		    
		    encDataBuilder.append("|");
		    encDataBuilder.append(CryptoUtil.base64Encode(signature));
		    if(integrationKey!=null)
		    {
		    	encDataBuilder.append("|");
		    	encDataBuilder.append(integrationKey);
		    }
	    	// The encrypted bytes become the session string through byte2Hex, not base64 as in the
	    	// mobile PKI request.
	    	encData = CryptoUtil.ecdhEncryptData(kek,encDataBuilder.toString().getBytes(),Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
	    	String url = Configuration.getInstance().getApprovalUrl();
	    	if(!url.startsWith("http://") && !url.startsWith("https://")) url = "http://"+url;
	
	    	softCertInfo = new SoftCertInfo();
	    	softCertInfo.setApprovalUrl(url);
	    	softCertInfo.setUsername(accountInfo.getUsername());
	    	softCertInfo.setSessionString(Utils.byte2Hex(encData));
	    	softCertInfo.setPubkey(getOnlyPublicServerEncKeyHashWebSafe());
		}catch (Exception e) {
		    Logger.log(Logger.ERROR, getClass(), "fn:generateApprovalUrl "+Utils.getStackTrace(e));
		    e.printStackTrace();
		    throw e;      
		}
		finally
		{
			if(kek!=null) Arrays.fill(kek, (byte)0); //<-- refresh to blank data
		}
		
	    return softCertInfo;
	}
	
	/**
	 * Passes hpass as false, so the kek comes from getKek() without a userId.
	 */
	public final SoftCertInfo approve(String userId, String deviceUUID, String tid, String tmsg,String gid, AccountInfo accountInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException{
		return approve(userId,deviceUUID,false,tid,tmsg,gid,accountInfo,deviceAuthentication);
	}
	
	public final SoftCertInfo approve(String userId, String deviceUUID,Boolean hpass, String tid, String tmsg,String gid, AccountInfo accountInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException{
		byte[] kek = null;
		try{
			if(!Configuration.getInstance().isValid()) 
				throw new Exception("Invalid configuration settings");
			
			// Configuration is checked before the account key here, so an invalid configuration is
			// reported first even when the key is also missing.
			if(!accountInfo.hasKey())
				throw new Exception("This account doesn't have key");
			
           	 if(hpass){
           		kek = deviceAuthentication.getKek(userId);
           	 }else{
           		kek = deviceAuthentication.getKek();
           	 }
			
			CommonService service = new CommonService();
		    String serverTime = service.getServerTime();
		    // generateApprovalUrl zeroes this same kek array itself, so the second fill in the
		    // finally block below only clears bytes that are already zero.
		    return generateApprovalUrl(userId, serverTime, deviceUUID, tid, tmsg, kek, gid,accountInfo);
		}catch(Exception e){
		    e.printStackTrace();
		    Logger.log(Logger.ERROR, getClass(), "fn:approve "+Utils.getStackTrace(e));
			// Every failure, including QuaveviaException, is rethrown as 20025 with only its
			// message, so any inner code is replaced.
			throw new QuaveviaException(20025,e.getMessage());
		}
		finally{
			if(kek!=null) Arrays.fill(kek, (byte)0); //<-- refresh to blank data
		}
	}
}
