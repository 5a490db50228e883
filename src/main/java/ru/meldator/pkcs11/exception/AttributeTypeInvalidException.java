/*
 * Unchecked provider exception, built from a message alone or from a message with its underlying
 * cause.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_ATTRIBUTE_TYPE_INVALID.
 */
@ExcludeObfuscation
public class AttributeTypeInvalidException extends PKCS11Exception {

	public AttributeTypeInvalidException(String message) {
		super(message);
	}

	public AttributeTypeInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
