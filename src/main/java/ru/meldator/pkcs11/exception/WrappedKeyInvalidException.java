/*
 * A PKCS11Exception subtype for this wrapped-key error; it holds nothing beyond the message passed
 * to the parent.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_WRAPPED_KEY_INVALID.
 */
@ExcludeObfuscation
public class WrappedKeyInvalidException extends PKCS11Exception {

	public WrappedKeyInvalidException(String message) {
		super(message);
	}
}
