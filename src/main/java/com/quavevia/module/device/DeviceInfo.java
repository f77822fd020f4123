/*
 * Holds a device's encrypted key strings and registration id; getters turn unset values into empty
 * strings.
 */
package com.quavevia.module.device;

/**
 * class lưu thông tin thiết bị
 */
public class DeviceInfo {
	
	private String cipherEncKey;
	private String cipherSignKey;
	private String registrationId;
	
	public DeviceInfo() {
		
	}
	
	/**
	 * Argument order differs from field order: sign key first, then encryption key, then
	 * registration id.
	 */
	public DeviceInfo(String signKey, String encKey, String regisId) {
		cipherSignKey = signKey;
		cipherEncKey = encKey;
		registrationId = regisId;
	}

	public String getCipherEncKey() {
		// Unset values come back as empty strings, never null.
		return cipherEncKey == null ? new String("") : cipherEncKey;
	}

	public String getCipherSignKey() {
		return cipherSignKey == null ? new String("") : cipherSignKey;
	}

	public String getRegistrationId() {
		return registrationId == null ? new String("") : registrationId ;
	}
	

	/**
	 * True only when both key strings are non-null and non-empty; the registration id is ignored.
	 */
	public boolean hasDeviceKey() {
		if( cipherSignKey != null
				&& !cipherSignKey.equals("")
				&& cipherEncKey != null
				&& !cipherEncKey.equals("") ) {
			return true;
		}
		
		return false;
	}
	
	public void setCipherEncKey(String cipherEncKey) {
		this.cipherEncKey = cipherEncKey;
	}

	public void setCipherSignKey(String cipherSignKey) {
		this.cipherSignKey = cipherSignKey;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
}
