/*
 * Unchecked provider exception created from a message only; it has no cause constructor.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_FUNCTION_NOT_SUPPORTED.
 */
@ExcludeObfuscation
public class FunctionNotSupportedException extends PKCS11Exception {

	public FunctionNotSupportedException(String message) {
		super(message);
	}
}
