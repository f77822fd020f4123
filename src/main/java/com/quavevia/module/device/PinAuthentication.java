package com.quavevia.module.device;

import com.quavevia.module.common.AuthenticationType;

/**
 * Device authentication by PIN: the KEK is derived from the PIN.
 */
public class PinAuthentication extends DeviceAuthentication {
	public PinAuthentication() {
		super(AuthenticationType.PIN);
	}

	/** Forgets the PIN check value and the KEK held in memory. */
	@Override
	Boolean revoke() {
		keyInfo = "";
		encKek = null;
		return true;
	}
}
