package com.quavevia.module.exception;

/**
 * Error raised by the module services, carrying an error code and a message.
 */
public class QuaveviaException extends Exception {
	/** Code used when none is given: neither 0 nor 1, which callers read as success. */
	public static final int GENERAL_ERROR = 1000;

	private final int errorCode;

	public QuaveviaException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public QuaveviaException(String message) {
		this(GENERAL_ERROR, message);
	}

	public QuaveviaException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
