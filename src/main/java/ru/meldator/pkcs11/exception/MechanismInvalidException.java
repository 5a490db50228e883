/*
 * Unchecked provider exception created from a message only, with no cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_MECHANISM_INVALID.
 */
@ExcludeObfuscation
public class MechanismInvalidException extends PKCS11Exception {

	public MechanismInvalidException(String message) {
		super(message);
	}
}
