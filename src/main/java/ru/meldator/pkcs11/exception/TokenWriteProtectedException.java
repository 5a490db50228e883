/*
 * A separate PKCS11Exception subtype, so this error can be caught by itself; the message passes
 * through unchanged.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_TOKEN_WRITE_PROTECTED.
 */
@ExcludeObfuscation
public class TokenWriteProtectedException extends PKCS11Exception {

	public TokenWriteProtectedException(String message) {
		super(message);
	}
}
