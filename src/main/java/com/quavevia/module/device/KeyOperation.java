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
	 * Same as the method above, except the one serial is passed to both getKek calls.
	 */
	public final DeviceInfo updateDeviceKey(String serial ,DeviceAuthentication oldAuthentication,DeviceAuthentication newAuthentication,DeviceInfo deviceInfo)throws Exception{

		byte[] oldDeviceKek = null;

		byte[] newDeviceKek = null;


		try{
			// check if device has key set
			if(!deviceInfo.hasDeviceKey()){
				throw new Exception ("No device key");
			}
			// update enc_dk
			oldDeviceKek = oldAuthentication.getKek(serial);
			newDeviceKek = newAuthentication.getKek(serial);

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
	 * @param account account object
	 * @return updated account
	 * @throws Exception
	 */

	public final Account updateAccountKey(DeviceAuthentication oldAuthentication,DeviceAuthentication newAuthentication,Account account)throws Exception{

	
		byte[] newDeviceKek = null;
		byte[] oldDeviceKek = null;
	
		try{

			// update account_info_object
			oldDeviceKek =oldAuthentication.getKek();
			newDeviceKek = newAuthentication.getKek();

			// An empty OTP seed aborts before anything is re-encrypted.
			if (account.getOtpInfo() != null && account.getOtpInfo().getCipherOtpSeed().equals("")) throw new Exception("OTP Key can't null");

			// Encryption and signing keys are re-encrypted only when both are present and the
			// account is not offline. Offline accounts get only the seed updated.
			if (account.getAccountInfo() != null && !account.getAccountInfo().getCipherEncKey().isEmpty() && !account.getAccountInfo().getCipherSignKey().isEmpty() ){

				if (account.getOtpInfo() != null && !account.getAccountInfo().isOffline()){

					if (!account.getAccountInfo().hasKey()) {

						throw new Exception ("This account doesn't have key");

					}

					String newBase64OldEnc 	= updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,account.getAccountInfo().getCipherEncKey());
					String newBase64OldSign = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,account.getAccountInfo().getCipherSignKey());
					account.getAccountInfo().setCipherEncKey(newBase64OldEnc);
					account.getAccountInfo().setCipherSignKey(newBase64OldSign);
				}
			}

			// update otp_info_object
			if ( account.getOtpInfo()!= null && !account.getOtpInfo().getCipherOtpSeed().isEmpty() ) {

				String newBase64OldOtpSeed = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,account.getOtpInfo().getCipherOtpSeed());
				account.getOtpInfo().setCipherOtpSeed(newBase64OldOtpSeed);

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
            if (oldDeviceKek != null) Arrays.fill(oldDeviceKek,(byte) 0);
            if (newDeviceKek != null) Arrays.fill(newDeviceKek,(byte) 0);
        }



		return account;
	}

	/**
	 * Same as the method above, except the one serial is passed to both getKek calls.
	 */
	public final Account updateAccountKey(String serial,DeviceAuthentication oldAuthentication,DeviceAuthentication newAuthentication,Account account)throws Exception{


		byte[] newDeviceKek = null;
		byte[] oldDeviceKek = null;

		try{

			// update account_info_object
			oldDeviceKek =oldAuthentication.getKek(serial);
			newDeviceKek = newAuthentication.getKek(serial);

			if (account.getOtpInfo() != null && account.getOtpInfo().getCipherOtpSeed().equals("")) throw new Exception("OTP Key can't null");

			if (account.getAccountInfo() != null && !account.getAccountInfo().getCipherEncKey().isEmpty() && !account.getAccountInfo().getCipherSignKey().isEmpty() ){

				if (account.getOtpInfo() != null && !account.getAccountInfo().isOffline()){

					if (!account.getAccountInfo().hasKey()) {

						throw new Exception ("This account doesn't have key");

					}

					String newBase64OldEnc 	= updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,account.getAccountInfo().getCipherEncKey());
					String newBase64OldSign = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,account.getAccountInfo().getCipherSignKey());
					account.getAccountInfo().setCipherEncKey(newBase64OldEnc);
					account.getAccountInfo().setCipherSignKey(newBase64OldSign);
				}
			}

			// update otp_info_object
			if ( account.getOtpInfo()!= null && !account.getOtpInfo().getCipherOtpSeed().isEmpty() ) {

				String newBase64OldOtpSeed = updateEncData(oldDeviceKek,oldDeviceKek.length,newDeviceKek,newDeviceKek.length,account.getOtpInfo().getCipherOtpSeed());
				account.getOtpInfo().setCipherOtpSeed(newBase64OldOtpSeed);

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (oldDeviceKek != null) Arrays.fill(oldDeviceKek,(byte) 0);
			if (newDeviceKek != null) Arrays.fill(newDeviceKek,(byte) 0);
		}



		return account;
	}
}
