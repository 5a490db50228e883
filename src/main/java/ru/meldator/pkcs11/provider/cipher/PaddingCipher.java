/*
 * Adds block padding on top of another CipherEngine. Encryption passes data straight through while
 * the padding object sees each plaintext byte, and the final call appends the padding bytes before
 * handing the last part to the inner engine. Decryption keeps back up to one block of plaintext so
 * the final call can strip the padding. Both final calls reset the padding, and decryptFinal also
 * empties the kept block.
 */
package ru.meldator.pkcs11.provider.cipher;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import ru.meldator.crypto.gost28147.Padding;

final class PaddingCipher implements CipherEngine {
    private Padding padding;
    private CipherEngine cipher;
    /**
     * The last decrypted block, kept back until the final call because it holds the padding.
     */
    private byte[] last;
    /**
     * Number of valid bytes in last, from 0 to the block size.
     */
    private int lastLength;

    public PaddingCipher(CipherEngine engine, int blockSize, Padding padding) {
        this.cipher = engine;
        // A missing padding and a block size of 0 or 1 are refused, since there are no blocks to
        // pad.
        if (padding == null) {
            throw new IllegalArgumentException("Padding is null");
        } else if (blockSize <= 1) {
            throw new IllegalArgumentException("Cannot use padding with stream (non-block) cipher");
        } else {
            this.padding = padding;
            this.last = new byte[blockSize];
        }
    }

    @Override
    public final int getOutputSize(int inputLen) {
        // Encryption counts the padding; decryption the kept back block and what the token holds.
        return Math.max(this.padding.getPaddedInputLen(inputLen), this.lastLength + this.cipher.getOutputSize(inputLen));
    }

    @Override
    public final int encryptUpdate(byte[] in, int inOff, int len, byte[] out, int outOff) {
        this.padding.update(in, inOff, len);
        return this.cipher.encryptUpdate(in, inOff, len, out, outOff);
    }

    @Override
    public final int decryptUpdate(byte[] in, int inOff, int len, byte[] out, int outOff) {
        // With block size 8, nothing kept and 16 bytes from the inner engine, 8 bytes go to out
        // and 8 are kept; a later call adding 8 more releases the kept 8 and keeps the new 8. If
        // the inner engine returns only 4 bytes, all 4 are kept and 0 is returned.
        byte[] plain = new byte[this.lastLength + this.cipher.getOutputSize(len)];
        System.arraycopy(this.last, 0, plain, 0, this.lastLength);
        len = this.lastLength + this.cipher.decryptUpdate(in, inOff, len, plain, this.lastLength);
        this.lastLength = Math.min(len, this.last.length);
        len -= this.lastLength;
        System.arraycopy(plain, len, this.last, 0, this.lastLength);
        System.arraycopy(plain, 0, out, outOff, len);
        // Only released plaintext reaches the padding object here; the kept block reaches it in
        // decryptFinal.
        this.padding.update(out, outOff, len);
        return len;
    }

    @Override
    public final int encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException, BadPaddingException {
        this.padding.update(in, inOff, len);
        // The padding bytes are computed after the last input has been seen and placed after it,
        // so the inner engine gets one combined array.
        byte[] value = this.padding.getValue();
        byte[] data = new byte[len + value.length];
        if (len > 0) {
            System.arraycopy(in, inOff, data, 0, len);
        }
        System.arraycopy(value, 0, data, data.length - value.length, value.length);
        this.padding.reset();
        return this.cipher.encryptFinal(data, 0, data.length, out, outOff);
    }

    @Override
    public final int decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException, BadPaddingException {
        try {
            // Kept bytes go first, and the inner engine writes its final output right after them.
            System.arraycopy(this.last, 0, out, outOff, this.lastLength);
            len = this.lastLength + this.cipher.decryptFinal(in, inOff, len, out, outOff + this.lastLength);
            this.padding.update(out, outOff, len);
            return this.padding.getUnpaddedOutputLen(len);
        } finally {
            this.lastLength = 0;
            this.padding.reset();
        }
    }
}
