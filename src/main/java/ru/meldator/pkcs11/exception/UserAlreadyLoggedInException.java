/*
 * A PKCS11Exception subtype for this login state; its only constructor forwards the message to the
 * parent.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_USER_ALREADY_LOGGED_IN.
 */
@ExcludeObfuscation
public class UserAlreadyLoggedInException extends PKCS11Exception {

	public UserAlreadyLoggedInException(String message) {
		super(message);
	}
}
