/*
 * Collects digest input into a 16 KiB array so that the token digest receives it in chunks of
 * exactly that size, with only the leftover tail passed when the digest is finished. Single bytes
 * and array slices both go through updateBuffered. Full buffers, and whole chunks taken straight
 * from the caller's array, are sent with feedToken. doFinal flushes whatever is still held, resets
 * the count and returns the token's result.
 */
package ru.meldator.pkcs11.provider.digest;

import ru.meldator.pkcs11.api.algorithms.TokenDigest;

public final class BufferedDigest {

	private final byte[] singleByte;
	private final byte[] buffer;
	private TokenDigest tokenDigest;
	private int bufferedLength;

	public BufferedDigest(TokenDigest tokenDigest) {
		this.buffer = new byte[16 * 1024];
		this.singleByte = new byte[1];
		this.tokenDigest = tokenDigest;
	}

	/**
	 * Reuses one one-byte array, so single-byte updates allocate nothing.
	 */
	public final void update(final byte input) {
		this.singleByte[0] = input;
		updateBuffered(this.singleByte, 0, 1);
	}

	public final void update(final byte[] input, final int inputOffset, final int inputLen) {
		if (input == null) throw new IllegalArgumentException("{input} is null");
		if (inputOffset < 0 || inputLen < 0 || input.length < (inputOffset + inputLen)) {
			throw new IndexOutOfBoundsException(String.format("{input}.length = %d, {offset} = %d, {length} = %d", input.length, inputOffset, inputLen));
		}
		updateBuffered(input, inputOffset, inputLen);
	}

	public final byte[] doFinal() {
		if (this.bufferedLength > 0) {
			feedToken(this.buffer, 0, this.bufferedLength);
			this.bufferedLength = 0;
		}
		return this.tokenDigest.doFinal();
	}

	/**
	 * Example: with 10000 bytes held and 30000 passed, 6384 bytes fill the buffer and it is sent,
	 * one 16384-byte chunk goes straight from input, and the last 7232 bytes stay held.
	 */
	private void updateBuffered(byte[] input, int offset, int length) {
		if (this.bufferedLength > 0) {
			final int fill = Math.min(length, this.buffer.length - this.bufferedLength);
			System.arraycopy(input, offset, this.buffer, this.bufferedLength, fill);
			offset += fill;
			length -= fill;
			this.bufferedLength += fill;
			if (this.bufferedLength == this.buffer.length) {
				feedToken(this.buffer, 0, this.buffer.length);
				this.bufferedLength = 0;
			}
		}
		final int blocks = length / this.buffer.length;
		if (blocks > 0) {
			for (int block = 0; block < blocks; block++) {
				feedToken(input, offset, this.buffer.length);
				offset += this.buffer.length;
				length -= this.buffer.length;
			}
		}
		if (length > 0) {
			System.arraycopy(input, offset, this.buffer, this.bufferedLength, length);
			this.bufferedLength += length;
		}
	}

	private void feedToken(byte[] input, int inputOffset, int inputLen) {
		tokenDigest.update(input, inputOffset, inputLen);
	}
}
