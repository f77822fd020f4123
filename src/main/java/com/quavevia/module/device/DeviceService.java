package com.quavevia.module.device;

import android.util.Log;

import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.exception.KeyGenerationException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Device Service class to creating, setting and updating device key
 */

public class DeviceService extends WebService {

	/**
	 * Curve name passed to the ECDH generator. The signing pair is requested by its size, 521,
	 * instead.
	 */
	private static final String ENCRYPTION_KEY_CURVE = "P-521";
	private static final int SIGNING_KEY_SIZE = 521;
	private static String TAG = "DeviceService";
	private static String QUAVEVIA="quavevia";

	/**
	 * Create a Device Key
	 * @param sessionInfo
	 * @param requestToken
	 * @param authManager
	 * @return Device info of created key
	 * @throws QuaveviaException if errorCode!=1
	 */
	public final DeviceInfo setDeviceKey(SessionInfo sessionInfo,String requestToken,DeviceAuthentication authManager) throws QuaveviaException {
		// Uses methodePIN false, so the KEK comes from authManager.getKek() with no request token.
		return setDeviceKey(sessionInfo,requestToken,false,authManager);
	}
	/**
	 * Update device token id
	 * @param requestToken
	 * @param tokenId
	 * @param deviceInfo
	 * @param authManager
	 * @throws QuaveviaException if errorCode != 1
	 * @return true
	 */
	public Boolean updateDeviceTokenId(String requestToken, String tokenId, DeviceInfo deviceInfo,DeviceAuthentication authManager)throws QuaveviaException {
		// Uses methode false, so the KEK comes from authManager.getKek() with no request token.
		return updateDeviceTokenId(requestToken,tokenId,false,deviceInfo,authManager);
	}

	/**set device key
	 * To set user device key and registered on Quavevia Server.
	 * This method will generate an asymmetric keypair for signing purpose and another one for keyagreement. The private keys are encrypted with the KEK of the given authentication.
	 * The public keys are encrypted with the session key and signed before being registered to Quavevia server.
	 * @param sessionInfo session info that getting from method loginOnline
	 * @param requestToken request token String
	 * @param methodePIN true to derive the KEK using the request token
	 * @param authManager device authentication providing the KEK
	 * @return device info with the encrypted keys, or raising an QuaveviaException if contains error
	 */

	public final DeviceInfo setDeviceKey(SessionInfo sessionInfo,String requestToken,Boolean methodePIN,DeviceAuthentication authManager) throws QuaveviaException {
		DeviceInfo deviceInfo = new DeviceInfo();
		byte[] kek = null;
		try {
			if (!Configuration.getInstance().isValid()) {
				throw new Exception("Invalid configuration settings");
			}
			// Needs a non-empty account id and a session key. The session key encrypts the public
			// keys, and the account id heads the signed string.
			if( sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || (sessionInfo.getSessionKey() == null) ){
				throw new Exception("Session Info is null");
			}

			byte[] sessionKey = sessionInfo.getSessionKey();
			String accountId = sessionInfo.getAccountId();
			String integrationKey = Configuration.getInstance().getIntegrationKey();
			// True derives the KEK from the request token, so the same token must be given
			// whenever this KEK is derived later.
			if (methodePIN) {
				kek = authManager.getKek(requestToken);
			} else {
				kek = authManager.getKek();
			}
			KeyPair signingKeyPair = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
			KeyPair encrypKeyPair = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_CURVE);

			if (signingKeyPair == null || signingKeyPair.getPrivate() == null	|| signingKeyPair.getPublic() == null) {
				throw new Exception("Failed generate keypair");
			}

			if (encrypKeyPair == null || encrypKeyPair.getPrivate() == null	|| encrypKeyPair.getPublic() == null) {
				throw new Exception("Failed generate keypair");
			}

			// Private keys are kept only in KEK-encrypted form in deviceInfo. The plain key pairs
			// never leave this method.
			deviceInfo.setCipherSignKey(CryptoUtil.encryptKeyPair(signingKeyPair, kek));
			deviceInfo.setCipherEncKey(CryptoUtil.encryptKeyPair(encrypKeyPair, kek));

			// Plaintext is requestToken|base64(encryption public key)|base64(signing public key),
			// encrypted under the session key.
			StringBuilder params = new StringBuilder();
			params.append(requestToken);
			params.append("|");
			params.append(CryptoUtil.base64Encode(encrypKeyPair.getPublic().getEncoded()));
			params.append("|");
			params.append(CryptoUtil.base64Encode(signingKeyPair.getPublic().getEncoded()));

			byte[] cipherData = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey,	params.toString().getBytes("UTF-8"));

			// The builder is reused. It is cleared so the signed string is exactly
			// accountId|base64(cipherData).
			params.delete(0, params.length());
			params.append(accountId);
			params.append("|");
			params.append(CryptoUtil.base64Encode(cipherData));

			// Signs with the encrypted signing key created above and the KEK, so the request is
			// signed by the key being registered.
			byte[] signature = CryptoUtil.signWithKey(kek, params.toString().getBytes("UTF-8"), deviceInfo.getCipherSignKey());

			if (signature == null) {
				Logger.log(Logger.ERROR,getClass(), "fn:setDeviceKey "	+ "errorCode:" + 20014);
				throw new QuaveviaException(20014, ErrorDetails.getErrorString(20032));
			}

			// Final payload is accountId|cipherData|signature, plus |integrationKey only when one
			// is configured.
			params.append("|");
			params.append(CryptoUtil.base64Encode(signature));
			if (integrationKey != null) {
				params.append("|");
				params.append(integrationKey);
			}

			String encodedParams = CryptoUtil.base64Encode(params.toString().getBytes());
			String serverResponse 	=	wsSetDeviceKey(encodedParams);
			// Limit -1 keeps trailing empty fields. Only field 0 is read, as the status. A
			// non-numeric status falls to the generic catch as 20014.
			String[] result = serverResponse.split(Pattern.quote("|"), -1);
			int errorCode =  Integer.parseInt(result[0]);
			if (errorCode != 1) {
				Logger.log(Logger.ERROR,getClass(), "fn:setDeviceKey "	+ "errorCode:" + errorCode);
				throw new QuaveviaException(errorCode,"Server response with error code : " + String.valueOf(errorCode));
			}
		} catch (QuaveviaException e) {
			deviceInfo.setCipherEncKey("");
			deviceInfo.setCipherSignKey("");
			e.printStackTrace();
			Logger.log(Logger.ERROR,getClass(), "fn:setDeviceKey "+Utils.getStackTrace(e));
			Log.e(QUAVEVIA,e.getMessage());
			throw e;
		} catch (KeyGenerationException e) {
			Logger.log(Logger.ERROR,getClass(), "fn:setDeviceKey "	+Utils.getStackTrace(e));
			e.printStackTrace();
			Log.e(QUAVEVIA,e.getMessage());
			throw new QuaveviaException(20014,e.getMessage());
		} catch (CryptoException e) {
			Logger.log(Logger.ERROR,getClass(), "fn:setDeviceKey "	+Utils.getStackTrace(e));
			e.printStackTrace();
			Log.e(QUAVEVIA,e.getMessage());
			throw new QuaveviaException(20014,e.getMessage());
		} catch (IOException e) {
			Logger.log(Logger.ERROR,getClass(), "fn:setDeviceKey "	+Utils.getStackTrace(e));
			e.printStackTrace();
			Log.e(QUAVEVIA,e.getMessage());
			throw new QuaveviaException(20026,e.getMessage());
		} catch (Exception e) {
			Logger.log(Logger.ERROR,getClass(), "fn:setDeviceKey "	+Utils.getStackTrace(e));
			e.printStackTrace();
			throw new QuaveviaException(20014,e.getMessage());
		}finally {        	
			// Zeroes the KEK on every exit, including failures after it was obtained.
			if (kek != null) Arrays.fill(kek,(byte) 0);
        }
		return deviceInfo;
	}

	/**
     * Method to update token id to the server
     * @param requestToken request token
     * @param tokenId OTP token identity
     * @param methode true to derive the KEK using the request token
     * @param deviceInfo object contains device local information including device keys
     * @param authManager device authentication providing the KEK
     * @return Boolean
     * @throws QuaveviaException if error code not equal to 1
     */
	public Boolean updateDeviceTokenId(String requestToken,String tokenId,Boolean methode,DeviceInfo deviceInfo,DeviceAuthentication authManager)throws QuaveviaException{
		byte[] kek = null;
        try {
        	 
        	if (!Configuration.getInstance().isValid()) {
				throw new Exception("Invalid configuration settings");
			}
        	
        	// Requires keys created by setDeviceKey. Both encrypted keys are used below.
        	if(!deviceInfo.hasDeviceKey()){
        		throw new Exception("This deviceInfo doesn't has key");
        	}
        	
        	if(methode){
        		kek = authManager.getKek(requestToken);
        	} else {
        		kek = authManager.getKek();
        	}
            

            CommonService commonService = new CommonService();
            // Server time leads the signed string, so each signature is tied to the server clock.
            String timeStamp = commonService.getServerTime();

            // Signed string is timeStamp|requestToken|tokenId. The signature is appended, and the
            // whole string is ECDH-encrypted to the server encryption public key.
            StringBuilder params = new StringBuilder();
            params.append(timeStamp);
            params.append("|");
            params.append(requestToken);
            params.append("|");
            params.append(tokenId);

            byte[] signature = CryptoUtil.signWithKey(kek, params.toString().getBytes(), deviceInfo.getCipherSignKey());

            params.append("|");
            params.append(CryptoUtil.base64Encode(signature));

            byte[] encryptedDatas = CryptoUtil.ecdhEncryptData(kek, params.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), deviceInfo.getCipherEncKey());

            String serverResponse 	=  wsUpdateDeviceToken(requestToken, CryptoUtil.base64Encode(encryptedDatas));

            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            
            // Response must be exactly status|field1|encryptedData|signature. Any other count is
            // rejected before parsing.
            if (responseData.length != 4) {                        
				Logger.log(Logger.ERROR,getClass(), "fn:updateDeviceTokenId "+":Invalid response");
				throw new QuaveviaException(6002,"Invalid response");
			}

            StringBuilder signedData = new StringBuilder();
            signedData.append(responseData[0]);
            signedData.append("|");
            signedData.append(responseData[1]);
            signedData.append("|");
            signedData.append(responseData[2]);

            signature = CryptoUtil.base64Decode(responseData[3]);
            // The signature covers the first three fields joined with "|". It is checked before
            // the status is trusted.
            Boolean verifyResult = verifyWithServerKey(signedData.toString().getBytes(), signature);

            if (!verifyResult) {
            	
				Logger.log(Logger.ERROR,getClass(), "fn:updateDeviceTokenId "+ "errorCode:" +1001);
				throw new QuaveviaException(6002,"Invalid signature");
			}

            int updateTokenStatus = Integer.parseInt(responseData[0]);

            if(updateTokenStatus == 1){
            	
            	// Only a status of 1 carries data. It is decrypted with the same KEK and device
            	// encryption key used for the request.
            	byte[] decryptedDataInBytes = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseData[2]), Configuration.getInstance().getServerEncPublicKey(), deviceInfo.getCipherEncKey());

                String decryptedData 	=  new String(decryptedDataInBytes);
                String[] resultParams 	=  decryptedData.split(Pattern.quote("|"), -1);

                // Expects value|hexHmac, where the HMAC-SHA256 is keyed with the request token.
                // Fewer than two fields fails in the generic catch.
                byte[] hmac = CryptoUtil.hmac("HmacSHA256",requestToken.getBytes("UTF-8"),resultParams[0].toString().getBytes("UTF-8"));

                // Hex comparison ignores case, so either case from the server is accepted.
                if (!Utils.byte2Hex(hmac).equalsIgnoreCase(resultParams[1])) {
                	Logger.log(Logger.ERROR,getClass(), "fn:updateDeviceTokenId "+ "Invalid response data integrity");
                	throw new QuaveviaException(6002,"Invalid response data integrity");
    			}

            }else{       	
    			Logger.log(Logger.ERROR,getClass(), "fn:updateDeviceTokenId "+	"errorCode:" +updateTokenStatus);
    			throw new QuaveviaException(updateTokenStatus,"Server response with error : "+updateTokenStatus);
            }


        } catch (QuaveviaException e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR,getClass(), "fn:updateDeviceTokenId "+Utils.getStackTrace(e));
            throw e;
        } catch (Exception e){
            e.printStackTrace();
            Logger.log(Logger.ERROR,getClass(), "fn:updateDeviceTokenId "+Utils.getStackTrace(e));
            throw new QuaveviaException(e.getMessage());
        }finally {            
            if (kek != null) Arrays.fill(kek,(byte) 0);
        }

        // Always true when it returns. Every failure is reported as a QuaveviaException.
        return true;
	}

}
