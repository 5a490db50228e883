/*
 * Part of the software token that stands in for the PKCS#11 device (see Cryptoki): native memory
 * as the adapter hands it over. Buffers are read and written from index 0 with absolute access;
 * structures are packed, little-endian, with 8-byte CK_ULONG and pointer fields.
 */
package ru.meldator.pkcs11.softtoken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Memory {

    static final int ULONG = 8;

    private Memory() {
    }

    /** A direct buffer over length bytes at a raw address; served by the JNI library. */
    static native ByteBuffer view(long address, int length);

    static ByteBuffer le(ByteBuffer buffer) {
        return buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] bytes(ByteBuffer buffer, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = buffer.get(i);
        }
        return data;
    }

    static int put(ByteBuffer buffer, int offset, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            buffer.put(offset + i, data[i]);
        }
        return data.length;
    }

    static byte[] at(long address, long length) {
        return address == 0 || length == 0 ? new byte[0] : bytes(view(address, (int) length), (int) length);
    }

    static String text(ByteBuffer buffer, int length) {
        return new String(bytes(buffer, length), StandardCharsets.UTF_8).trim();
    }

    /** Writes text blank-padded to width bytes, the way CK_UTF8CHAR fields are filled. */
    static int padded(ByteBuffer buffer, int offset, String text, int width) {
        byte[] field = new byte[width];
        java.util.Arrays.fill(field, (byte) ' ');
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(value, 0, field, 0, Math.min(width, value.length));
        return offset + put(buffer, offset, field);
    }

    /** CK_ATTRIBUTE[count]: type, pValue, ulValueLen. Types keep their low 32 bits. */
    static Map<Long, byte[]> template(ByteBuffer template, int count) {
        Map<Long, byte[]> attributes = new LinkedHashMap<>();
        ByteBuffer entries = template == null ? null : le(template);
        for (int i = 0; i < count; i++) {
            int offset = i * 3 * ULONG;
            attributes.put(entries.getLong(offset) & 0xFFFFFFFFL,
                    at(entries.getLong(offset + ULONG), entries.getLong(offset + 2 * ULONG)));
        }
        return attributes;
    }

    static byte[] ulong(long value) {
        return le(ByteBuffer.allocate(ULONG)).putLong(0, value).array();
    }
}
