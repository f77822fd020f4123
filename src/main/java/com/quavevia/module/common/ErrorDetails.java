/*
 * Maps a module error code to display text through a fixed switch. Any code not listed gets
 * generic text that embeds the number, so every int yields a message.
 */
package com.quavevia.module.common;

/**
 * Texts for the module's error codes. Never returns null.
 */
public final class ErrorDetails {
	private ErrorDetails() {
	}

	public static String getErrorString(int code) {
		switch (code) {
			case 1001: return "Invalid signature";
			case 7005: return "Empty response from server";
			case 20011: return "Invalid provisioning data";
			case 20017: return "Failed to update the bind status";
			case 20018: return "Invalid server response or data integrity";
			case 20022: return "Invalid request data";
			case 20023: return "Unknown authentication type";
			case 20032: return "Failed to sign with the device key";
			case 20033: return "Invalid server signature";
			case 20043: return "Failed to sign the request";
			// For example, 20025 is not listed, so it gives "Server error code 20025".
			default: return "Server error code " + code;
		}
	}
}
