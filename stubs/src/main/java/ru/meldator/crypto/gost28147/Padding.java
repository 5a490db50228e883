/*
 * Stand-in for the maker's crypto library: block padding that follows the plaintext as it passes.
 * Only PKCS#5 padding exists; NoPadding is no padding at all (null).
 */
package ru.meldator.crypto.gost28147;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;

public final class Padding {

    private final int blockSize;
    private final byte[] tail;
    private long count;

    private Padding(int blockSize) {
        this.blockSize = blockSize;
        this.tail = new byte[blockSize];
    }

    public static Padding getInstance(int blockSize, String name) throws NoSuchPaddingException {
        if ("NoPadding".equalsIgnoreCase(name)) {
            return null;
        }
        if ("PKCS5Padding".equalsIgnoreCase(name) && blockSize > 1) {
            return new Padding(blockSize);
        }
        throw new NoSuchPaddingException("Unsupported padding " + name + " for block size " + blockSize);
    }

    public void reset() {
        count = 0;
    }

    /** Follows the plaintext; the last block seen is kept to check the padding. */
    public void update(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            tail[(int) (count++ % blockSize)] = data[offset + i];
        }
    }

    /** The padding that completes the plaintext seen so far. */
    public byte[] getValue() {
        int n = blockSize - (int) (count % blockSize);
        byte[] value = new byte[n];
        java.util.Arrays.fill(value, (byte) n);
        return value;
    }

    /** Output still to come for inputLen more plaintext bytes: whole blocks, padding included. */
    public int getPaddedInputLen(int inputLen) {
        long total = count + inputLen;
        return (int) ((total / blockSize + 1) * blockSize - count / blockSize * blockSize);
    }

    /** Length of the final output without the padding that ends the plaintext seen. */
    public int getUnpaddedOutputLen(int length) throws BadPaddingException {
        int n = tail[(int) ((count - 1 + blockSize) % blockSize)] & 0xFF;
        if (count == 0 || count % blockSize != 0 || n < 1 || n > blockSize || n > length) {
            throw new BadPaddingException("Invalid PKCS#5 padding");
        }
        for (int i = 1; i <= n; i++) {
            if ((tail[(int) ((count - i) % blockSize)] & 0xFF) != n) {
                throw new BadPaddingException("Invalid PKCS#5 padding");
            }
        }
        return length - n;
    }
}
