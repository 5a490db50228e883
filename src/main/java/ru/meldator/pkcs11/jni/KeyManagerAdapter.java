package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Adapter for communication between Java and Native layers for generation of keys.
 */
@ExcludeObfuscation
public class KeyManagerAdapter {

	/**
	 * Generates a key.
	 * See C_GenerateKey.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param mechanismHandle mechanism handle
	 * @param template template for key attributes
	 * @param templateLength template length
	 * @param newKeyHandle buffer for the handle of the generated key
	 */
	public native void generateKey(ByteBuffer moduleDescriptor,
	                               long sessionHandle,
	                               ByteBuffer mechanismHandle,
	                               ByteBuffer template,
	                               int templateLength,
	                               ByteBuffer newKeyHandle) throws PKCS11Exception;

	/**
	 * Generates key pair.
	 * See C_GenerateKeyPair.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param mechanismHandle mechanism handle
	 * @param publicKeyTemplate template for public key attributes
	 * @param publicKeyTemplateLength template length
	 * @param privateKeyTemplate template for private key attributes
	 * @param privateKeyTemplateLength template length
	 * @param keyHandle buffer for the handles of the generated keys
	 */
	public native void generateKeyPair(ByteBuffer moduleDescriptor,
	                                   long sessionHandle,
	                                   ByteBuffer mechanismHandle,
	                                   ByteBuffer publicKeyTemplate,
	                                   int publicKeyTemplateLength,
	                                   ByteBuffer privateKeyTemplate,
	                                   int privateKeyTemplateLength,
	                                   ByteBuffer keyHandle);

	/**
	 * Creates a new key from baseKeyHandle and writes its handle into newKeyHandle. It declares no
	 * PKCS11Exception, unlike generateKey.
	 */
	public native void deriveKey(ByteBuffer moduleDescriptor,
	                             long sessionHandle,
	                             ByteBuffer mechanismHandle,
	                             long baseKeyHandle,
	                             ByteBuffer template,
	                             int templateLength,
	                             ByteBuffer newKeyHandle);
}
