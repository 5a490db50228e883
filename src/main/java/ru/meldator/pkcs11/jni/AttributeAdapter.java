package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Adapter for native calls of the attributes manager.
 */
@ExcludeObfuscation
public class AttributeAdapter {

	/**
	 * Load sizes of attributes of specified object for template.
	 * Provide object for searching attributes and template with types of attributes and empty space for calculated sizes.
	 *
	 * @param moduleDescriptor native pointer to native module structure
	 * @param sessionHandle handle of a session
	 * @param objectHandle handle of an object in session
	 * @param template template with specified types of attributes and space for sizes
	 * @param template_length size of template
	 */
	public native void loadAttributesSizes(ByteBuffer moduleDescriptor,
	                                       long sessionHandle,
	                                       long objectHandle,
	                                       ByteBuffer template,
	                                       int template_length) throws PKCS11Exception;

	/**
	 * Load attributes of specified object for template.
	 *
	 * @param moduleDescriptor native pointer to native module structure
	 * @param sessionHandle handle of a session
	 * @param objectHandle handle of an object in session
	 * @param template template with specified types and sizes to load data
	 * @param template_length size of template
	 */
	public native void loadAttributes(ByteBuffer moduleDescriptor,
	                                  long sessionHandle,
	                                  long objectHandle,
	                                  ByteBuffer template,
	                                  int template_length) throws PKCS11Exception;

	/**
	 * Save attributes of specified object from template.
	 * Provide object for searching attributes and template attributes types with values.
	 *
	 * @param moduleDescriptor native pointer to native module structure
	 * @param sessionHandle handle of a session
	 * @param objectHandle handle of an object in session
	 * @param template template with types and values to write
	 * @param template_length size of template
	 */
	public native void saveAttributes(ByteBuffer moduleDescriptor,
	                                  long sessionHandle,
	                                  long objectHandle,
	                                  ByteBuffer template,
	                                  int template_length) throws PKCS11Exception;
}
