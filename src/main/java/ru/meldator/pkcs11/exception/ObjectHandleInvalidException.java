/*
 * Unchecked provider exception that carries a message and no cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_OBJECT_HANDLE_INVALID.
 */
@ExcludeObfuscation
public class ObjectHandleInvalidException extends PKCS11Exception {

	public ObjectHandleInvalidException(String message) {
		super(message);
	}
}
