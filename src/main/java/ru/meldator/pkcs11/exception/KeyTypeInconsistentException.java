/*
 * Unchecked provider exception that carries a message and no cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_KEY_TYPE_INCONSISTENT.
 */
@ExcludeObfuscation
public class KeyTypeInconsistentException extends PKCS11Exception {

	public KeyTypeInconsistentException(String message) {
		super(message);
	}
}
