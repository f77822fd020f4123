package com.quavevia.module.device;

import android.os.Build;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.KeyGenerationException;

import java.util.Arrays;

import javax.crypto.Cipher;

public abstract class DeviceAuthentication extends NativeFunc{
	public static final int    DEFAULT_LIMIT = 9;
	/** Random session string shared by all instances */
	protected static 	String rnd8;
	
	/** Max try */
	protected 	int    tryLimit;
	/** Remaining try */
	protected   int    tryLeft;
	/** Key check info */
	protected   String keyInfo;
	/** Encrypted KEK */
	protected   String encKek;
	
	/** Authentication Information */
	protected   String authenticationInfo;
	
	/** Authentication type to use */
	protected AuthenticationType authenticationType;
	
	/**
	 * Abstract method
	 * */
	abstract Boolean revoke();
	
	/**
	 * Default contructor
	 */
	public  DeviceAuthentication(){
		this.tryLimit  = DeviceAuthentication.DEFAULT_LIMIT;
		this.tryLeft = 0;
		this.keyInfo = "";
		this.encKek = "";
		this.authenticationInfo = "";
		this.authenticationType = AuthenticationType.NONE;
		this.generateRandom8();
	}
	
	/**
	 * Init attributes
	 * @param tryLimit
	 * @param tryLeft
	 * @param keyInfo
	 * @param encKek
	 */
	public  DeviceAuthentication( int tryLimit,int tryLeft,String keyInfo,String encKek ){
		this.tryLimit = tryLimit;
		this.tryLeft  = tryLeft;
		this.keyInfo  = keyInfo;
		this.encKek = encKek;
		this.generateRandom8();
	}
	
	/** 
	 * @param type Authentication type
	 */
	public  DeviceAuthentication(final AuthenticationType type){
		this.tryLimit  = DeviceAuthentication.DEFAULT_LIMIT;
		this.tryLeft = 0;
		this.keyInfo = "";
		this.encKek = "";
		this.authenticationType = type;
		this.authenticationInfo = "";
		this.generateRandom8();
	}
	
	public void setTryLimit(int limit) {
		this.tryLimit = limit;
	}
	
	public int getTryLimit(){
		return this.tryLimit;
	}
	
	public int getRemainingTry(){
		return this.tryLeft;
	}
	
	public void setRemainingTry(int limit) {
		this.tryLeft = limit;
	}
	
	public void setTryLeft(int tryLeft) {
		this.tryLeft = tryLeft;
	}
	
	/**
	 * Reset counter for pin authentication  
	 */
	protected void resetCounter(){
		this.tryLeft = this.tryLimit;
	}
	
	/**
	 * Decrease counter authentication
	 */
	protected void decreaseCounter(){
		if( this.tryLeft <= 0 ){
			this.tryLeft = 0;
			return;
		}
		this.tryLeft -= 1;
	}
	
	/** 
	 * Generate random key8 if not exist
	 */
	protected void generateRandom8(){
		if( rnd8 == null || rnd8.equals("")  ){
			rnd8 = Utils.randomString(8);
		}
	}
	
	public String getKeyInfo(){
		if( keyInfo == null ){
			return new String("");
		}
		return keyInfo;
	}
	
	/**
	 * @param keyInfo
	 */
	public void setKeyInfo(String keyInfo){
		this.keyInfo = keyInfo;
	}
	
	/**
	 * - AuthenticationInfo
	 * - NotUsed in This level
	 */
	public String getAuthenticationInfo() {
		return this.authenticationInfo;
	}

	/**
	 * - AuthenticationInfo
	 * - NotUsed in This level
	 */
	public void setAuthenticationInfo(String authenticationInfo) {
		this.authenticationInfo = authenticationInfo;
	}
	
	/**
	 * @return AuthenticationType
	 */
	public AuthenticationType getAuthenticationType(){
		return this.authenticationType;
	}
	
	/** 
	 * Set pin to generate the KEK and store it encrypted
	 * @param pinData - the pin as a String
	 */
	public boolean setPin( Object pinData ){
		boolean ok = false;
		String Pin;
		byte[] kek =null;
		try{
			Pin = (String) pinData;
			if( !this.getKeyInfo().equals("") ){
				throw new KeyGenerationException("Pin has roled");
			}

			if( Pin == null || rnd8 == null ){
				return false;
			}
			
			if( this.authenticationType == AuthenticationType.BIOMETRIC ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 9411 );
			}else if( this.authenticationType == AuthenticationType.FINGERPRINT ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 7814 );
			}else if( this.authenticationType == AuthenticationType.PIN ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 8911 );
			}else if( this.authenticationType == AuthenticationType.NONE ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 8911 );
			}
			
			String keyInfo = this.generateKeyInfo(kek);
			if( keyInfo == null){
				 return false;
			}
			ok = this.setKekKey( kek );
			if( !ok ){
				throw new KeyGenerationException("Failed generate key");
			}
			
			if( (this.encKek == null && this.encKek.equals("") )  ){
				return false;
			}
			this.keyInfo = keyInfo;
			ok = true;
		}catch(KeyGenerationException ex ){
			this.revoke();
			ok = false;
		}finally{
			if( kek != null ){
				Arrays.fill( kek, (byte)0  );
			}
		}
		return ok;
	}
	
	/**
	 * Encrypt the KEK with a memory key derived from the device serial and rnd8
	 * @param kek the 32 byte KEK
	 * @return true on success
	 */
	private boolean setKekKey( byte[] kek ){
		boolean ok = true;
		byte[] key = null;
		byte[] enc_kek =null;
		try{
			if( kek == null || kek.length != 32 ){
				throw new Exception("Invalid parameter");
			}
			if( rnd8 == null ){
				throw new Exception("Application session cannot be null");
			}
			key = this.generateMemKey(Build.SERIAL, rnd8);
			if( key == null ){
				throw new Exception("Failed generate key");
			}
			enc_kek = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2,key,kek);
			if( enc_kek == null ){
				throw new Exception("Failed generate key");
			}
			this.encKek = CryptoUtil.base64Encode(enc_kek);
		}catch(Exception ex ){
			ok = false;
		}finally{
			if( key != null ){
				Arrays.fill( key , (byte)0  );
			}
		}
		return ok;
	}
	
	 
	/**
	 * Generate the KEK, check it and store it encrypted
	 * @param pinData pin data/biometric
	 */
	public boolean authenticate(Object pinData) {
		boolean ok = false;
		String Pin;
		byte[] kek =null;
		try{
			if( !( pinData instanceof String ) || 
				pinData == null || 
				((String)pinData).length() <=0 ){
				throw new Exception("Invalid pin");
			}
			Pin = (String) pinData;
			
			if( this.authenticationType == AuthenticationType.BIOMETRIC ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 9411 );
			}else if( this.authenticationType == AuthenticationType.FINGERPRINT ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 7814 );
			}else if( this.authenticationType == AuthenticationType.PIN ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 8911 );
			}else if( this.authenticationType == AuthenticationType.NONE ){
				kek = this.generateKekKey(Build.SERIAL, Pin, 8911 );
			}
			
			if( kek == null ){
				throw new KeyGenerationException("Failed generate key");
			}
			
			String keyInfo = this.generateKeyInfo(kek);
			if( keyInfo == null ){
				throw new KeyGenerationException("Failed generate key");
			}
			
			if( !this.keyInfo.equals( keyInfo ) ){
				throw new Exception("Invalid pin");
			}
			// ok !
			// Generate the key to encrypt the KEK
			ok = this.setKekKey( kek );
			if( !ok ){
				throw new KeyGenerationException("Failed generate key");
			}
			// Clear counter
			this.resetCounter();
			ok = true;
		}catch(KeyGenerationException ex ){
			ok = false;
		}catch(Exception ex ){
			this.decreaseCounter();
			ok = false;
		}finally{
			if( kek != null ){
				Arrays.fill( kek, (byte)0  );
			}
		}
		return ok;
	}
	
	/** 
	 * 
	 * @return return Master encryption key or null if not authenticate
	 */
	public byte[] getKek(){
		byte[] data =null;
		byte[] enc_kek =null;
		byte[] key =null;
		try{
			if( this.encKek == null  || this.encKek.equals("") ){
				throw new Exception("Not authenticate");
			}
			
			if( rnd8 == null ){
				throw new Exception("Application session cannot be null");
			}
			enc_kek = CryptoUtil.base64Decode(this.encKek);
			if( enc_kek == null || (enc_kek.length % 16) != 0 ){
				throw new Exception("Invalid key");
			}
			key = this.generateMemKey(Build.SERIAL,rnd8);
			if( key == null ){
				throw new Exception("Failed generate key");
			}
			data = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2,key, enc_kek);
		}catch(Exception ex ){
			data = null;
		}finally{
			if( key != null ){
				Arrays.fill( key , (byte)0  );
			}
		}
		return data;
	}

	/**
	 * Set pin to generate the KEK, using the given serial
	 *
	 * @param pinData the pin as a String
	 * @param serial
	 * @return true on success
	 */
	public boolean setPin( Object pinData ,String serial ){
		boolean ok = false;
		String Pin;
		byte[] kek =null;
		try{
			Pin = (String) pinData;
			if( !this.getKeyInfo().equals("") ){
				throw new KeyGenerationException("Pin has roled");
			}

			if( Pin == null || rnd8 == null ){
				return false;
			}
		
			if( this.authenticationType == AuthenticationType.BIOMETRIC ){
				kek = this.generateKekKey(serial, Pin, 9411 );
			}else if( this.authenticationType == AuthenticationType.FINGERPRINT ){
				kek = this.generateKekKey(serial, Pin, 7814 );
			}else if( this.authenticationType == AuthenticationType.PIN ){
				kek = this.generateKekKey(serial, Pin, 8911 );
			}else if( this.authenticationType == AuthenticationType.NONE ){
				kek = this.generateKekKey(serial, Pin, 8911 );
			}
		
	
			String keyInfo = this.generateKeyInfo(kek);
			if( keyInfo == null ){
				return false;
			}
			ok = this.setKekKey( kek ,serial);
			if( !ok ){
				throw new KeyGenerationException("Failed generate key");
			}
		
			if( (this.encKek == null && this.encKek.equals("") )  ){
				return false;
			}
			this.keyInfo = keyInfo;
			ok = true;
		}catch(KeyGenerationException ex ){
			this.revoke();
			ok = false;
		}finally{
			if( kek != null ){
				Arrays.fill( kek, (byte)0  );
			}
		}
		return ok;
	}
	
	
	/**
	 * Encrypt the KEK with a memory key derived from the given serial and rnd8
	 *
	 * @param kek the 32 byte KEK
	 * @param serial
	 * @return true on success
	 */
	private boolean setKekKey( byte[] kek ,String serial){
		boolean ok = true;
		byte[] key = null;
		byte[] enc_kek =null;
		try{
			if( kek == null || 	kek.length != 32 ){
				throw new Exception("Invalid parameter");
			}
			if( rnd8 == null ){
				throw new Exception("Application session cannot be null");
			}
			key = this.generateMemKey(serial, rnd8);
			if( key == null ){
				throw new Exception("Failed generate key");
			}
			enc_kek = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2,key,kek);
			if( enc_kek == null ){
				throw new Exception("Failed generate key");
			}
			this.encKek = CryptoUtil.base64Encode(enc_kek);
		}catch(Exception ex ){
			ok = false;
		}finally{
			if( key != null ){
				Arrays.fill( key , (byte)0  );
			}
		}
		return ok;
	}
	
	/**
	 * Generate the KEK using the given serial, check it and store it encrypted
	 *
	 * @param pinData
	 * @param serial
	 * @return true on success
	 */
	public boolean authenticate(Object pinData ,String serial) {
		boolean ok = false;
		String Pin;
		byte[] kek =null;
		try{
			if( !( pinData instanceof String ) || pinData == null || ((String)pinData).length() <=0 ){
				throw new Exception("Invalid pin");
			}
			Pin = (String) pinData;

			if( this.authenticationType == AuthenticationType.BIOMETRIC ){
				kek = this.generateKekKey(serial, Pin, 9411 );
			}else if( this.authenticationType == AuthenticationType.FINGERPRINT ){
				kek = this.generateKekKey(serial, Pin, 7814 );
			}else if( this.authenticationType == AuthenticationType.PIN ){
				kek = this.generateKekKey(serial, Pin, 8911 );
			}else if( this.authenticationType == AuthenticationType.NONE ){
				kek = this.generateKekKey(serial, Pin, 8911 );
			}

			if( kek == null ){
				throw new KeyGenerationException("Failed generate key");
			}

			String keyInfo = this.generateKeyInfo(kek);
			if( keyInfo == null ){
				throw new KeyGenerationException("Failed generate key");
			}
	
			if( !this.keyInfo.equals( keyInfo ) ){
				throw new Exception("Invalid pin");
			}
			// ok !
			// Generate the key to encrypt the KEK
			ok = this.setKekKey( kek ,serial );
			if( !ok ){
				throw new KeyGenerationException("Failed generate key");
			}
			
			// Clear counter
			this.resetCounter();
			ok = true;
		}catch(KeyGenerationException ex ){
			ok = false;
		}catch(Exception ex ){
			this.decreaseCounter();
			ok = false;
		}finally{
			if( kek != null ){
				Arrays.fill( kek, (byte)0  );
			}
		}
		return ok;
	}
	
	/**
	 * Decrypt the KEK using the given serial
	 *
	 * @param serial
	 * @return Master encryption key or null if not authenticate
	 */
	public byte[] getKek(String serial){
		byte[] data =null;
		byte[] enc_kek =null;
		byte[] key =null;
		try{
			if( this.encKek == null  || this.encKek.equals("") ){
				throw new Exception("Not authenticate");
			}
			
			if( rnd8 == null ){
				throw new Exception("Application session cannot be null");
			}
			enc_kek = CryptoUtil.base64Decode(this.encKek);
			if( enc_kek == null || (enc_kek.length % 16) != 0 ){
				throw new Exception("Invalid key");
			}
			key = this.generateMemKey(serial,rnd8);
			if( key == null ){
				throw new Exception("Failed generate key");
			}
			data = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2,key, enc_kek);
		}catch(Exception ex ){
			ex.printStackTrace();
			data = null;
		}finally{
			if( key != null ){
				Arrays.fill( key , (byte)0  );
			}
		}
		return data;
	}
}
