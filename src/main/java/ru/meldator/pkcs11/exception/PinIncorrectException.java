/*
 * Unchecked provider exception holding just a message.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_PIN_INCORRECT.
 */
@ExcludeObfuscation
public class PinIncorrectException extends PKCS11Exception {

	public PinIncorrectException(String message) {
		super(message);
	}
}
