/*
 * A PKCS11Exception subtype for this user error, with one constructor that forwards the message to
 * its parent.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_USER_TYPE_INVALID.
 */
@ExcludeObfuscation
public class UserTypeInvalidException extends PKCS11Exception {

	public UserTypeInvalidException(String message) {
		super(message);
	}
}
