/*
 * Unchecked provider exception with a message-only constructor; it has no way to attach a cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_OPERATION_NOT_INITIALIZED.
 */
@ExcludeObfuscation
public class OperationNotInitializedException extends PKCS11Exception {

	public OperationNotInitializedException(String message) {
		super(message);
	}
}
