/*
 * Mutable holder that bundles the configuration, device info, device authentication and account
 * list into one object; each setter stores the reference it is given without checks, and each
 * field stays null until it is set.
 */
package com.quavevia.module.common;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;

import java.util.List;

public class CompleteEntity {
	private Configuration configuration;
	private DeviceInfo deviceInfo;
	private DeviceAuthentication deviceAuthentication;
	/**
	 * The getter hands back this same list, so changes a caller makes to it are seen through this
	 * entity.
	 */
	private List<Account> accounts;

	public List<Account> getAccounts() {
		return accounts;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public DeviceAuthentication getDeviceAuthentication() {
		return deviceAuthentication;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public void setDeviceAuthentication(DeviceAuthentication deviceAuthentication) {
		this.deviceAuthentication = deviceAuthentication;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
