package com.quavevia.module.authentication;

/**
 * How a request is approved. Server codes: "5" CR, "6" SOFT_CERT, "7" AUDIO_PASS; QR requests are
 * read from a scanned code.
 */
public enum AuthenticationMethod {
	CR, SOFT_CERT, AUDIO_PASS, QR
}
