/*
 * Unchecked provider exception that carries a message and no cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_FUNCTION_FAILED.
 */
@ExcludeObfuscation
public class FunctionFailedException extends PKCS11Exception {

	public FunctionFailedException(String message) {
		super(message);
	}
}
