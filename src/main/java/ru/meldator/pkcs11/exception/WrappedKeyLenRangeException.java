/*
 * A PKCS11Exception subtype for this length error; its single constructor forwards the message
 * without change.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_WRAPPED_KEY_LEN_RANGE.
 */
@ExcludeObfuscation
public class WrappedKeyLenRangeException extends PKCS11Exception {

	public WrappedKeyLenRangeException(String message) {
		super(message);
	}
}
