package ru.meldator.pkcs11.provider.cipher;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import ru.meldator.pkcs11.api.algorithms.TokenCipher;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;

/**
 * Adapts a token cipher bound to one key and mechanism to the CipherEngine calls. The direction is
 * fixed at construction, so encrypt and decrypt methods do the same thing. After a final call, the
 * next message takes up a new token cipher with the same key and a mechanism of the same type and
 * parameter (a token cipher frees the parameter buffer of the mechanism it is given).
 */
final class SecretKeyCipher implements CipherEngine {

	private final int mode;
	private final Mechanism mechanism;
	private final PKCS11SecretKey key;
	private TokenCipher delegate;
	/**
	 * Input bytes the token holds back from its output, such as part of a block in ECB.
	 */
	private int held;

	SecretKeyCipher(int mode, Mechanism mechanism, PKCS11SecretKey key) {
		this.mode = mode;
		this.mechanism = mechanism;
		this.key = key;
		delegate();
	}

	private TokenCipher delegate() {
		if (delegate == null) {
			Mechanism mechanism = new Mechanism(this.mechanism.getType(), this.mechanism.getValue());
			// Any mode other than ENCRYPT_MODE, including wrap or unwrap modes, gets a decrypting
			// token cipher.
			if (mode == Cipher.ENCRYPT_MODE) {
				delegate = key.getCipherToEncrypt(mechanism);
			} else {
				delegate = key.getCipherToDecrypt(mechanism);
			}
		}
		return delegate;
	}

	@Override
	public final int getOutputSize(int inputLen) {
		return held + inputLen;
	}

	@Override
	public final int encryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		int written = delegate().update(input, inputOffset, inputLen, output, outputOffset);
		held += inputLen - written;
		return written;
	}

	@Override
	public final int decryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		return encryptUpdate(input, inputOffset, inputLen, output, outputOffset);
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
			result = encryptUpdate(input, inputOffset, inputLen, output, outputOffset);
		}
		byte[] last;
		try {
			last = delegate().doFinal();
		} finally {
			delegate = null;
			held = 0;
		}
		// The output array must have room for result plus last.length bytes past outputOffset,
		// or arraycopy throws.
		System.arraycopy(last, 0, output, outputOffset + result, last.length);
		return result + last.length;
	}

}
