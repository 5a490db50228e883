/*
 * Unchecked provider exception created from a message only, without a cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_OPERATION_ACTIVE.
 */
@ExcludeObfuscation
public class OperationActiveException extends PKCS11Exception {

	public OperationActiveException(String message) {
		super(message);
	}
}
