package ru.meldator.pkcs11.jni;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Simple logger printing to standard output.
 * Enabled with system property "pkcs11.jni.debug".
 */
@ExcludeObfuscation
public class JNILog {

	/**
	 * Boxed so that null means "not read yet"; the property is looked up once and then cached.
	 */
	private static Boolean debug;

	public static void log(String message) {
		if (isEnabled())
			System.out.println(message);
	}

	public static boolean isEnabled() {
		// Only the presence of the property counts: any value, even "false", turns logging on. The
		// lazy init is unsynchronised, but racing threads compute the same value.
		if (debug == null)
			debug = System.getProperty("pkcs11.jni.debug") != null;

		return debug;
	}
}
