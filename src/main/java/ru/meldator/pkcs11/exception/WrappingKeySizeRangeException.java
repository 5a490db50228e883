/*
 * A PKCS11Exception subtype for this wrapping-key size error; it adds no state and forwards the
 * message upward.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_WRAPPING_KEY_SIZE_RANGE.
 */
@ExcludeObfuscation
public class WrappingKeySizeRangeException extends PKCS11Exception {

	public WrappingKeySizeRangeException(String message) {
		super(message);
	}
}
