package ru.meldator.pkcs11.provider.cipher;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import ru.meldator.pkcs11.api.algorithms.TokenCipher;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;

/**
 * Adapts a token cipher bound to one key and mechanism to the CipherEngine calls. The direction is
 * fixed at construction, so encrypt and decrypt methods do the same thing.
 */
final class SecretKeyCipher implements CipherEngine {

	private final TokenCipher delegate;

	SecretKeyCipher(int mode, Mechanism mechanism, PKCS11SecretKey key) {
		// Any mode other than ENCRYPT_MODE, including wrap or unwrap modes, gets a decrypting
		// token cipher.
		if (mode == Cipher.ENCRYPT_MODE) {
			delegate = key.getCipherToEncrypt(mechanism);
		} else {
			delegate = key.getCipherToDecrypt(mechanism);
		}
	}

	@Override
	public final int getOutputSize(int inputLen) {
		return inputLen;
	}

	@Override
	public final int encryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		return this.delegate.update(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	public final int decryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		return this.delegate.update(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	public final int encryptFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
		return updateAndFinish(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	public final int decryptFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
		return updateAndFinish(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Writes the update output first and then appends the bytes returned by doFinal right after
	 * it. For example, 10 bytes from update and 6 from doFinal land at
	 * outputOffset..outputOffset+15 and return 16.
	 */
	private int updateAndFinish(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
		int result = 0;
		// Empty input skips update, so a final call with no data only flushes the token.
		if (inputLen > 0) {
			result = delegate.update(input, inputOffset, inputLen, output, outputOffset);
		}
		byte[] padding = delegate.doFinal();
		// The output array must have room for result plus padding.length bytes past outputOffset,
		// or arraycopy throws.
		System.arraycopy(padding, 0, output, outputOffset + result, padding.length);
		return result + padding.length;
	}

}
