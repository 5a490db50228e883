/*
 * A PKCS11Exception subtype for this type mismatch; its single constructor hands the message to
 * the parent without adding anything.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT.
 */
@ExcludeObfuscation
public class UnwrappingKeyTypeInconsistentException extends PKCS11Exception {

	public UnwrappingKeyTypeInconsistentException(String message) {
		super(message);
	}
}
