/*
 * A PKCS11Exception subtype whose only constructor forwards the message, so callers can catch this
 * case on its own.
 */
package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CKR_TEMPLATE_INCONSISTENT
 */
@ExcludeObfuscation
public class TemplateInconsistentException extends PKCS11Exception {

	public TemplateInconsistentException(String message) {
		super(message);
	}
}
