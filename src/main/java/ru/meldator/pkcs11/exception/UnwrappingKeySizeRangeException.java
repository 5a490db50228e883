/*
 * A PKCS11Exception subtype for this size error; it adds no state and forwards the message to its
 * parent.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_UNWRAPPING_KEY_SIZE_RANGE.
 */
@ExcludeObfuscation
public class UnwrappingKeySizeRangeException extends PKCS11Exception {

	public UnwrappingKeySizeRangeException(String message) {
		super(message);
	}
}
