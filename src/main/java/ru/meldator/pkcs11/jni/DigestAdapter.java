package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Adapter for communication between Java and Native layers to digest data.
 */
@ExcludeObfuscation
public class DigestAdapter {

	/**
	 * Initializes digesting.
	 * See C_DigestInit.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param mechanismHandle mechanism handle
	 */
	public native void digestInit(
			ByteBuffer moduleDescriptor,
			long sessionHandle,
			ByteBuffer mechanismHandle
	) throws PKCS11Exception;

	/**
	 * Updates digesting with specified data.
	 * See C_DigestUpdate.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param buffer native: ByteBuffer with data
	 * @param length data length
	 */
	public native void digestUpdate(
			ByteBuffer moduleDescriptor,
			long sessionHandle,
			ByteBuffer buffer,
			int length
	) throws PKCS11Exception;

	/**
	 * Finalizes digesting and returns result with result's length.
	 * See C_DigestFinal.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param buffer native: ByteBuffer
	 * @param limit buffer limit, result shouldn't exceed it
	 *
	 * @return result length
	 */
	public native int digestFinal(
			ByteBuffer moduleDescriptor,
			long sessionHandle,
			ByteBuffer buffer,
			int limit
	) throws PKCS11Exception;
}
