package ru.meldator.pkcs11.exception;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * The module file could not be loaded as a Cryptoki library.
 */
@ExcludeObfuscation
public class InvalidModuleException extends PKCS11Exception {

	public InvalidModuleException(String message) {
		super(message);
	}

	/**
	 * Wraps the load failure; its message becomes the cause's toString.
	 */
	public InvalidModuleException(Throwable cause) {
		super(cause);
	}
}
