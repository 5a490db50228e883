/*
 * A distinct PKCS11Exception subtype; its single constructor passes the message to the parent
 * without change.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_TOKEN_NOT_PRESENT
 */
@ExcludeObfuscation
public class TokenNotPresentException
		extends PKCS11Exception {

	public TokenNotPresentException(String message) {
		super(message);
	}
}
