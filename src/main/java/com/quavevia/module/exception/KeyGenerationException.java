package com.quavevia.module.exception;

/**
 * Failure to derive or generate a key.
 */
public class KeyGenerationException extends Exception {
	public KeyGenerationException(String message) {
		super(message);
	}
}
