/*
 * Unchecked provider exception with one message-only constructor and no cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_SESSION_HANDLE_INVALID.
 */
@ExcludeObfuscation
public class SessionHandleInvalidException extends PKCS11Exception {

	public SessionHandleInvalidException(String message) {
		super(message);
	}
}
