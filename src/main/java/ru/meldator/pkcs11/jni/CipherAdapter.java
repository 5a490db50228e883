package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Unlike the other adapters, these methods declare no PKCS11Exception, so any error from native
 * code reaches Java unchecked.
 */
@ExcludeObfuscation
public class CipherAdapter {

	/**
	 * Initializes encryption of plain data from Java.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param mechanismHandle native: CK_MECHANISM pointer
	 * @param keyHandle key handle
	 */
	public native void encryptInit(ByteBuffer moduleDescriptor,
	                               long sessionHandle,
	                               ByteBuffer mechanismHandle,
	                               long keyHandle);

	/**
	 * Initializes decryption of encoded data from Java.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param mechanismHandle native: CK_MECHANISM pointer
	 * @param keyHandle key handle
	 */
	public native void decryptInit(ByteBuffer moduleDescriptor,
	                               long sessionHandle,
	                               ByteBuffer mechanismHandle,
	                               long keyHandle);

	/**
	 * Encrypt plain data from Java with C_Encrypt.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param plainBuffer native: buffer with data to encrypt
	 * @param plainLength plain data length
	 * @param cipherBuffer native: buffer for encryption result
	 *
	 * @return encryption result length
	 */
	public native int encrypt(ByteBuffer moduleDescriptor,
	                          long sessionHandle,
	                          ByteBuffer plainBuffer,
	                          int plainLength,
	                          ByteBuffer cipherBuffer);

	/**
	 * Decrypt encoded data from Java with C_Decrypt.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param cipherBuffer native: buffer with encoded data to decrypt
	 * @param cipherLength length of data to decrypt
	 * @param plainBuffer native: buffer for decrypted data
	 *
	 * @return length of decrypted data
	 */
	public native int decrypt(ByteBuffer moduleDescriptor,
	                          long sessionHandle,
	                          ByteBuffer cipherBuffer,
	                          int cipherLength,
	                          ByteBuffer plainBuffer);

	/**
	 * Encrypt plain data from Java with C_EncryptUpdate.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param clearBuffer native: buffer with data to encrypt
	 * @param clearLength plain data length
	 * @param encryptedBuffer native: buffer for encryption result
	 * @param encryptedBufferLimit encrypted data buffer limit, encrypted data shouldn't exceed it
	 *
	 * @return encryption result length
	 */
	public native int encryptUpdate(ByteBuffer moduleDescriptor,
	                                long sessionHandle,
	                                ByteBuffer clearBuffer,
	                                int clearLength,
	                                ByteBuffer encryptedBuffer,
	                                int encryptedBufferLimit);

	/**
	 * Decrypt encoded data from Java with C_DecryptUpdate.
	 *
	 * @param moduleDescriptor native: CK_FUNCTION_LIST pointer
	 * @param sessionHandle session handle
	 * @param encryptedBuffer native: buffer with encoded data to decrypt
	 * @param encryptedLength length of data to decrypt
	 * @param clearBuffer native: buffer for decrypted data
	 * @param clearBufferLimit decrypted data buffer limit, decrypted data shouldn't exceed it
	 *
	 * @return length of decrypted data
	 */
	public native int decryptUpdate(ByteBuffer moduleDescriptor,
	                                long sessionHandle,
	                                ByteBuffer encryptedBuffer,
	                                int encryptedLength,
	                                ByteBuffer clearBuffer,
	                                int clearBufferLimit);

	/**
	 * Writes the last output block into buffer and returns its length; no limit is passed, so
	 * buffer must already be large enough.
	 */
	public native int encryptFinal(ByteBuffer moduleDescriptor,
	                               long sessionHandle,
	                               ByteBuffer buffer);

	/**
	 * Same contract as encryptFinal, for the closing part of decrypted data.
	 */
	public native int decryptFinal(ByteBuffer moduleDescriptor,
	                               long sessionHandle,
	                               ByteBuffer buffer);
}
