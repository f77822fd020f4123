package com.quavevia.module.account;

/**
 * Provisioning session: the server account id and the session key.
 */
public class SessionInfo {
	private String accountId;
	private byte[] sessionKey;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/** The internal array, so that it can be wiped after use. */
	public byte[] getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}
}
