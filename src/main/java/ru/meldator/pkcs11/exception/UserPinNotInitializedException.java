/*
 * A PKCS11Exception subtype for this PIN state; its single constructor forwards the message and
 * adds no fields.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_USER_PIN_NOT_INITIALIZED.
 */
@ExcludeObfuscation
public class UserPinNotInitializedException extends PKCS11Exception {

	public UserPinNotInitializedException(String message) {
		super(message);
	}
}
