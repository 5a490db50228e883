/*
 * A PKCS11Exception subtype for this login state; it carries only the message given to its parent.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_USER_NOT_LOGGED_IN.
 */
@ExcludeObfuscation
public class UserNotLoggedInException extends PKCS11Exception {

	public UserNotLoggedInException(String message) {
		super(message);
	}
}
