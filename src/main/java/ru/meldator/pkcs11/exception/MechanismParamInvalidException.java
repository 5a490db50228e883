/*
 * Unchecked provider exception with one constructor taking a message; no cause is kept.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_MECHANISM_PARAM_INVALID.
 */
@ExcludeObfuscation
public class MechanismParamInvalidException extends PKCS11Exception {

	public MechanismParamInvalidException(String message) {
		super(message);
	}
}
