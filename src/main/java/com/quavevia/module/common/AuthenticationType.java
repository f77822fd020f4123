package com.quavevia.module.common;

/**
 * How the user unlocks the device keys. The value is persisted in the config file.
 */
public enum AuthenticationType {
	NONE(0), PIN(1), FINGERPRINT(2), BIOMETRIC(3);

	private final int value;

	AuthenticationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
