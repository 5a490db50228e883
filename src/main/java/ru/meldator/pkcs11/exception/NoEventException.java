/*
 * Unchecked provider exception holding just a message.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_NO_EVENT.
 */
@ExcludeObfuscation
public class NoEventException extends PKCS11Exception {

	public NoEventException(String message) {
		super(message);
	}
}
