/*
 * A PKCS11Exception subtype for this wrapping-key type mismatch; its single constructor only
 * forwards the message to the parent.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_WRAPPING_KEY_TYPE_INCONSISTENT.
 */
@ExcludeObfuscation
public class WrappingKeyTypeInconsistentException extends PKCS11Exception {

	public WrappingKeyTypeInconsistentException(String message) {
		super(message);
	}
}
