/*
 * Unchecked provider exception, built from a message alone or from a message with the failure that
 * caused it.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_GENERAL_ERROR.
 */
@ExcludeObfuscation
public class GeneralErrorException extends PKCS11Exception {

	public GeneralErrorException(String message) {
		super(message);
	}

	public GeneralErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
