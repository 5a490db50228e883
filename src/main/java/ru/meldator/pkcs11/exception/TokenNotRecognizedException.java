/*
 * A PKCS11Exception subtype with one constructor that hands the message straight to the parent
 * constructor.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_TOKEN_NOT_RECOGNIZED
 */
@ExcludeObfuscation
public class TokenNotRecognizedException
		extends PKCS11Exception {

	public TokenNotRecognizedException(String message) {
		super(message);
	}
}
