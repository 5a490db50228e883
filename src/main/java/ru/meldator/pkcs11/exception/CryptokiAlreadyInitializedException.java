/*
 * Unchecked provider exception carrying only a message; no constructor accepts an underlying
 * cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_CRYPTOKI_ALREADY_INITIALIZED.
 */
@ExcludeObfuscation
public class CryptokiAlreadyInitializedException extends PKCS11Exception {

	public CryptokiAlreadyInitializedException(String message) {
		super(message);
	}
}
