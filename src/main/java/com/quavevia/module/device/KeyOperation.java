package com.quavevia.module.device;

import com.quavevia.module.account.Account;

import java.util.Arrays;

/**
 * Operation module for key
 */
public class KeyOperation extends NativeFunc {
	
	/**
	 * method to update encrypted enc_key and sign_key in device_info_object
	 * @param oldAuthentication authentication providing the current KEK
	 * @param newAuthentication authentication providing the new KEK
	 * @param deviceInfo local device info object
	 * @return updated device info
	 * @throws Exception
	 */


	public final DeviceInfo updateDeviceKey(DeviceAuthentication oldAuthentication,DeviceAuthentication newAuthentication,DeviceInfo deviceInfo)throws Exception{

		byte[] oldDeviceKek = null;

		byte[] newDeviceKek = null;

		
		// Re-encrypts the stored encrypted keys from the old KEK to the new one with
		// updateEncData.
		try{
			// check if device has key set
			if(!deviceInfo.hasDeviceKey()){
				throw new Exception ("No device key");
			}		
			// update enc_dk
			oldDeviceKek = oldAuthentication.getKek();
			newDeviceKek = newAuthentication.getKek();

			// Both keys are re-encrypted before either setter runs. A failure on the second leaves
			// deviceInfo wholly under the old KEK.
			String newBase64EncryptedEncDk = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,deviceInfo.getCipherEncKey());
			String newBase64SignDk = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,deviceInfo.getCipherSignKey());
			// update to device info object
			deviceInfo.setCipherEncKey(newBase64EncryptedEncDk);
			deviceInfo.setCipherSignKey(newBase64SignDk);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {            
            // Both KEKs are zeroed on every exit. The returned deviceInfo is the same object that
            // was passed in.
            if (oldDeviceKek != null) Arrays.fill(oldDeviceKek,(byte) 0);
            if (newDeviceKek != null) Arrays.fill(newDeviceKek,(byte) 0);
        }

		return deviceInfo;
	}

	/**
	 * Same as the method above, except the one PIN is passed to both getKek calls.
	 */
	public final DeviceInfo updateDeviceKey(String PIN ,DeviceAuthentication oldAuthentication,DeviceAuthentication newAuthentication,DeviceInfo deviceInfo)throws Exception{

		byte[] oldDeviceKek = null;

		byte[] newDeviceKek = null;


		try{
			// check if device has key set
			if(!deviceInfo.hasDeviceKey()){
				throw new Exception ("No device key");
			}
			// update enc_dk
			oldDeviceKek = oldAuthentication.getKek(PIN);
			newDeviceKek = newAuthentication.getKek(PIN);

			String newBase64EncryptedEncDk = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,deviceInfo.getCipherEncKey());
			String newBase64SignDk = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,deviceInfo.getCipherSignKey());
			// update to device info object
			deviceInfo.setCipherEncKey(newBase64EncryptedEncDk);
			deviceInfo.setCipherSignKey(newBase64SignDk);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (oldDeviceKek != null) Arrays.fill(oldDeviceKek,(byte) 0);
			if (newDeviceKek != null) Arrays.fill(newDeviceKek,(byte) 0);
		}

		return deviceInfo;
	}


	/**
	 * method to update encrypted enc_key, sign_key and otp seed of account
	 * @param oldAuthentication authentication providing the current KEK
	 * @param newAuthentication authentication providing the new KEK
	 * @param accountInfo account object
	 * @return updated account
	 * @throws Exception
	 */

	public final Account updateAccountKey(DeviceAuthentication oldAuthentication,DeviceAuthentication newAuthentication,Account accountInfo)throws Exception{

	
		byte[] newDeviceKek = null;
		byte[] oldDeviceKek = null;
	
		try{

			// update account_info_object
			oldDeviceKek =oldAuthentication.getKek();
			newDeviceKek = newAuthentication.getKek();

			// An empty OTP seed aborts before anything is re-encrypted.
			if (accountInfo.getOtpInfo() != null && accountInfo.getOtpInfo().getCipherOtpSeed().equals("")) throw new Exception("OTP Key can't null");

			// Encryption and signing keys are re-encrypted only when both are present and the
			// account is not offline. Offline accounts get only the seed updated.
			if (accountInfo.getAccountInfo() != null && !accountInfo.getAccountInfo().getCipherEncKey().isEmpty() && !accountInfo.getAccountInfo().getCipherSignKey().isEmpty() ){

				if (accountInfo.getOtpInfo() != null && !accountInfo.getAccountInfo().isOffline()){

					if (!accountInfo.getAccountInfo().hasKey()) {

						throw new Exception ("This account doesn't have key");

					}

					String newBase64OldEnc 	= updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,accountInfo.getAccountInfo().getCipherEncKey());
					String newBase64OldSign = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,accountInfo.getAccountInfo().getCipherSignKey());
					accountInfo.getAccountInfo().setCipherEncKey(newBase64OldEnc);
					accountInfo.getAccountInfo().setCipherSignKey(newBase64OldSign);
				}
			}

			// update otp_info_object
			if ( accountInfo.getOtpInfo()!= null && !accountInfo.getOtpInfo().getCipherOtpSeed().isEmpty() ) {

				String newBase64OldOtpSeed = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,accountInfo.getOtpInfo().getCipherOtpSeed());
				accountInfo.getOtpInfo().setCipherOtpSeed(newBase64OldOtpSeed);

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
            if (oldDeviceKek != null) Arrays.fill(oldDeviceKek,(byte) 0);
            if (newDeviceKek != null) Arrays.fill(newDeviceKek,(byte) 0);
        }



		return accountInfo;
	}

	/**
	 * Same as the method above, except the one PIN is passed to both getKek calls.
	 */
	public final Account updateAccountKey(String PIN,DeviceAuthentication oldAuthentication,DeviceAuthentication newAuthentication,Account accountInfo)throws Exception{


		byte[] newDeviceKek = null;
		byte[] oldDeviceKek = null;

		try{

			// update account_info_object
			oldDeviceKek =oldAuthentication.getKek(PIN);
			newDeviceKek = newAuthentication.getKek(PIN);

			if (accountInfo.getOtpInfo() != null && accountInfo.getOtpInfo().getCipherOtpSeed().equals("")) throw new Exception("OTP Key can't null");

			if (accountInfo.getAccountInfo() != null && !accountInfo.getAccountInfo().getCipherEncKey().isEmpty() && !accountInfo.getAccountInfo().getCipherSignKey().isEmpty() ){

				if (accountInfo.getOtpInfo() != null && !accountInfo.getAccountInfo().isOffline()){

					if (!accountInfo.getAccountInfo().hasKey()) {

						throw new Exception ("This account doesn't have key");

					}

					String newBase64OldEnc 	= updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,accountInfo.getAccountInfo().getCipherEncKey());
					String newBase64OldSign = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,accountInfo.getAccountInfo().getCipherSignKey());
					accountInfo.getAccountInfo().setCipherEncKey(newBase64OldEnc);
					accountInfo.getAccountInfo().setCipherSignKey(newBase64OldSign);
				}
			}

			// update otp_info_object
			if ( accountInfo.getOtpInfo()!= null && !accountInfo.getOtpInfo().getCipherOtpSeed().isEmpty() ) {

				String newBase64OldOtpSeed = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,accountInfo.getOtpInfo().getCipherOtpSeed());
				accountInfo.getOtpInfo().setCipherOtpSeed(newBase64OldOtpSeed);

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (oldDeviceKek != null) Arrays.fill(oldDeviceKek,(byte) 0);
			if (newDeviceKek != null) Arrays.fill(newDeviceKek,(byte) 0);
		}



		return accountInfo;
	}
}
