/*
 * Immutable pairing of an account's details with its OTP token; both references are fixed at
 * construction and returned as given.
 */
package com.quavevia.module.account;

import com.quavevia.module.otp.OtpInfo;

/**
 * An account: its information and its OTP token.
 */
public class Account {
	private final AccountInfo accountInfo;
	private final OtpInfo otpInfo;

	public Account(AccountInfo accountInfo, OtpInfo otpInfo) {
		this.accountInfo = accountInfo;
		this.otpInfo = otpInfo;
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public OtpInfo getOtpInfo() {
		return otpInfo;
	}
}
