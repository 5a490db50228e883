/*
 * A PKCS11Exception subtype for this user error; its only constructor passes the message up
 * unchanged.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_USER_TOO_MANY_TYPES.
 */
@ExcludeObfuscation
public class UserTooManyTypesException extends PKCS11Exception {

	public UserTooManyTypesException(String message) {
		super(message);
	}
}
