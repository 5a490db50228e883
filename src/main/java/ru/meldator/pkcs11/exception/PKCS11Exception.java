package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Base of the exceptions that stand for the module's CKR_* return codes. Unchecked, so the adapters
 * may declare it without forcing callers to catch it.
 */
@ExcludeObfuscation
public class PKCS11Exception extends RuntimeException {

	public PKCS11Exception(String message) {
		super(message);
	}

	public PKCS11Exception(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, the message is the cause's toString, or null when the cause is null.
	 */
	public PKCS11Exception(Throwable cause) {
		super(cause);
	}
}
