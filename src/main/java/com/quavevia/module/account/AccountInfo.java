/*
 * Mutable bean for one account's profile, wrapped key material and flags, filled through setters.
 * getAccountId, getCipherEncKey and getCipherSignKey turn null into "", so callers can test with
 * isEmpty, while getId and the other getters return exactly what was stored.
 */
package com.quavevia.module.account;

/**
 * Account data. The server account id is one value, read and written as id and as accountId.
 * Key pairs are held KEK-wrapped (see CryptoUtil.encryptKeyPair).
 */
public class AccountInfo {
	private String id;
	private String username;
	private String displayName;
	private String firstName;
	private String lastName;
	private String companyName;
	private String companyCountry;
	private String cipherEncKey;
	private String cipherSignKey;
	private boolean offline;
	private boolean otpEnabled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Unlike getId, which returns null when unset.
	 */
	public String getAccountId() {
		return id == null ? "" : id;
	}

	public void setAccountId(String accountId) {
		this.id = accountId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyCountry() {
		return companyCountry;
	}

	public void setCompanyCountry(String companyCountry) {
		this.companyCountry = companyCountry;
	}

	/**
	 * An unset key reads as "", never null.
	 */
	public String getCipherEncKey() {
		return cipherEncKey == null ? "" : cipherEncKey;
	}

	public void setCipherEncKey(String cipherEncKey) {
		this.cipherEncKey = cipherEncKey;
	}

	public String getCipherSignKey() {
		return cipherSignKey == null ? "" : cipherSignKey;
	}

	public void setCipherSignKey(String cipherSignKey) {
		this.cipherSignKey = cipherSignKey;
	}

	/**
	 * True only when both keys are non-empty: an encryption key with no signing key gives false.
	 */
	public boolean hasKey() {
		return !getCipherEncKey().isEmpty() && !getCipherSignKey().isEmpty();
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isOtpEnabled() {
		return otpEnabled;
	}

	public void setOtpEnabled(boolean otpEnabled) {
		this.otpEnabled = otpEnabled;
	}
}
