/*
 * A PKCS11Exception subtype for this login conflict, kept apart so callers can catch it; the
 * message passes through unchanged.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_USER_ANOTHER_ALREADY_LOGGED_IN.
 */
@ExcludeObfuscation
public class UserAnotherAlreadyLoggedInException extends PKCS11Exception {

	public UserAnotherAlreadyLoggedInException(String message) {
		super(message);
	}
}
