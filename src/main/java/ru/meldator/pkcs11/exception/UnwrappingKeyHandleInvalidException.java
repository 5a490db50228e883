/*
 * A PKCS11Exception subtype for this handle error; its single constructor only forwards the
 * message to the parent.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_UNWRAPPING_KEY_HANDLE_INVALID.
 */
@ExcludeObfuscation
public class UnwrappingKeyHandleInvalidException extends PKCS11Exception {

	public UnwrappingKeyHandleInvalidException(String message) {
		super(message);
	}
}
