/*
 * Unchecked provider exception with a single message-only constructor and no way to attach a
 * cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_CRYPTOKI_NOT_INITIALIZED.
 */
@ExcludeObfuscation
public class CryptokiNotInitializedException extends PKCS11Exception {

	public CryptokiNotInitializedException(String message) {
		super(message);
	}
}
