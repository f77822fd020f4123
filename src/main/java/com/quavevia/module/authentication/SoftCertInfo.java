/*
 * Plain holder of four strings, each null until set; this class stores them without checking or
 * parsing them.
 */
package com.quavevia.module.authentication;

/**
 * What the soft-certificate approval page is opened with.
 */
public class SoftCertInfo {
	private String approvalUrl;
	private String username;
	private String sessionString;
	private String pubkey;

	public String getApprovalUrl() {
		return approvalUrl;
	}

	public void setApprovalUrl(String approvalUrl) {
		this.approvalUrl = approvalUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSessionString() {
		return sessionString;
	}

	public void setSessionString(String sessionString) {
		this.sessionString = sessionString;
	}

	public String getPubkey() {
		return pubkey;
	}

	public void setPubkey(String pubkey) {
		this.pubkey = pubkey;
	}
}
