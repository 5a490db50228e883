/*
 * Contract between PKCS11CipherSpi and the objects that do the work: each update or final call
 * writes into output starting at outputOffset and returns the number of bytes written, and
 * getOutputSize gives the buffer size the caller allocates before a call.
 */
package ru.meldator.pkcs11.provider.cipher;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

interface CipherEngine {

    int encryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset);

    int decryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset);

    int getOutputSize(int inputLen);

    int encryptFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException;

    int decryptFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException;
}
