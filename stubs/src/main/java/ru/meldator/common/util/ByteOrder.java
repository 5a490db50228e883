/* Stand-in for the maker's common utilities: numbers as little-endian byte arrays. */
package ru.meldator.common.util;

import java.math.BigInteger;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public final class ByteOrder {

    private ByteOrder() {
    }

    public static final class LittleEndian {

        private LittleEndian() {
        }

        public static BigInteger bytesToBigInteger(byte[] bytes, int offset, int length) {
            return new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(bytes, offset, offset + length)));
        }

        /** The unsigned value in exactly size bytes, least significant first. */
        public static byte[] bigIntegerToBytes(BigInteger number, int size) {
            return Arrays.reverse(BigIntegers.asUnsignedByteArray(size, number));
        }
    }
}
