/* Stand-in for the maker's common utilities: hexadecimal text, done by BouncyCastle. */
package ru.meldator.common.util;

public final class Hex {

    private Hex() {
    }

    public static String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    public static byte[] decode(String hex) {
        return org.bouncycastle.util.encoders.Hex.decode(hex);
    }
}
