package com.quavevia.module.exception;

/**
 * Failure of a cryptographic operation (see CryptoUtil).
 */
public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
}
