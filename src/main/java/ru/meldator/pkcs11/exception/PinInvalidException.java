/*
 * Unchecked provider exception holding just a message.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_PIN_INVALID.
 */
@ExcludeObfuscation
public class PinInvalidException extends PKCS11Exception {

	public PinInvalidException(String message) {
		super(message);
	}
}
