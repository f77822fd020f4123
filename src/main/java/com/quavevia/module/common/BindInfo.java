package com.quavevia.module.common;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceInfo;

/**
 * Result of binding an account: the new account and the device information used for it.
 */
public class BindInfo {
	private Account account;
	private DeviceInfo deviceInfo;

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
