/*
 * Holds one fixed-size direct, little-endian byte buffer for native PKCS#11 structures. Builder
 * sizes it up front from each field's computeSize, and typed write and read calls then fill or
 * read it at a moving position. Values go in strictly in call order, so callers must write or read
 * fields in the structure's member order. Buffers whose addresses are written in with writeBuffer
 * become children and are released with their parent by free, which must be the last call made on
 * a buffer.
 */
package ru.meldator.pkcs11.api;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import ru.meldator.pkcs11.jni.ModuleAdapterWrapper;

public class NativeBuffer {
    /**
     * Set to null by free, which is also how free detects a second call.
     */
    private ByteBuffer buffer;
    /**
     * Buffers whose native addresses were written into this one by writeBuffer; free releases them
     * first, recursively, so a parent owns its children's memory.
     */
    private List<NativeBuffer> children;

    private NativeBuffer(int size) {
        // The byte order is fixed here, so multi-byte values are always laid out low byte first.
        this.buffer = ByteBuffer.allocateDirect(size)
                                .order(ByteOrder.LITTLE_ENDIAN);
        this.children = new ArrayList<>();
    }

    public static NativeBuffer create(CkDataType dataType) {
        return new Builder().addField(dataType).build();
    }

    /**
     * Room for amount elements of the type, e.g. 4 elements of a 1-byte type give 4 bytes.
     */
    public static NativeBuffer create(CkDataType dataType, int amount) {
        return new Builder().addArray(dataType, amount).build();
    }

    public final ByteBuffer getBuffer() {
        return this.buffer;
    }

    /**
     * Releases children first, then tries to free the direct memory at once through the buffer's
     * cleaner, found by reflection; a second call returns early because buffer is then null.
     */
    public final void free() {
        if (this.buffer == null) {
            return;
        }

        for (NativeBuffer childBuffer : this.children) {
            childBuffer.free();
        }
        try {
            Method cleanerMethod = this.buffer.getClass().getDeclaredMethod("cleaner");
            cleanerMethod.setAccessible(true);
            Object cleaner = cleanerMethod.invoke(this.buffer);
            if (cleaner != null) {
                Method cleanMethod = cleaner.getClass().getDeclaredMethod("clean");
                cleanMethod.setAccessible(true);
                cleanMethod.invoke(cleaner);
            }
        } catch (Exception exc) {
            // no cleaner available: the buffer is left to the garbage collector
        }
        // Marks the buffer as released; read and write methods would then throw
        // NullPointerException, so a freed buffer must not be reused.
        this.buffer = null;
    }

    public final void rewind() {
        this.buffer.rewind();
    }

    /**
     * Reads one value of the type's size at the current position and advances past it. 1- and
     * 2-byte values are zero-extended (byte 0xFF gives 255), 4-byte values are sign-extended
     * through int (0xFFFFFFFF gives -1, see toUnsigned), 8-byte values come back as stored; any
     * other size throws.
     */
    public final long readValue(CkDataType type) {
        int byteSize = type.computeSize();

        if (byteSize == 1) {
            return this.buffer.get() & 0xFF;
        } else if (byteSize == 2) {
            return this.buffer.getShort() & 0xFFFF;
        } else if (byteSize == 4) {
            return this.buffer.getInt();
        } else if (byteSize == 8) {
            return this.buffer.getLong();
        } else {
            throw new IllegalArgumentException("Wrong type getBlockSize: " + type.computeSize());
        }
    }

    /**
     * Keeps only the low bytes that fit the type: writing 0x1234 as a 1-byte type stores 0x34.
     * Returns this so writes can be chained.
     */
    public final NativeBuffer writeValue(CkDataType type, long value) {
        int typeSize = type.computeSize();

        if (typeSize == 1) {
            this.buffer.put((byte) (value & 0xFF));
        } else if (typeSize == 2) {
            this.buffer.putShort((short) (value & 0xFFFF));
        } else if (typeSize == 4) {
            this.buffer.putInt((int) value);
        } else if (typeSize == 8) {
            this.buffer.putLong(value);
        }

        return this;
    }

    /**
     * Writes the native address of value as a CK_PTR and adopts value as a child, so its memory
     * lives until this buffer is freed; null writes a zero pointer.
     */
    public final NativeBuffer writeBuffer(NativeBuffer value) {
        if (value != null) {
            ModuleAdapterWrapper adapter = new ModuleAdapterWrapper();
            writeValue(CkDataType.CK_PTR, adapter.getByteBufferAddress(value.buffer));

            this.children.add(value);
        } else {
            writeValue(CkDataType.CK_PTR, 0L);
        }

        return this;
    }

    public final long readUnsignedValue(CkDataType type) {
        int blockSize = type.computeSize();

        if (blockSize == 1) {
            return this.buffer.get();
        } else if (blockSize == 2) {
            return this.buffer.getShort() & 0xFFFF;
        } else if (blockSize == 4) {
            return this.buffer.getInt();
        } else if (blockSize == 8) {
            return this.buffer.getLong();
        } else {
            throw new IllegalArgumentException("Wrong type. Type with getBlockSize 2, 4 or 8 expected. Current type getBlockSize is " + type
                    .computeSize());
        }
    }

    /**
     * Write composite structure into native buffer
     *
     * @param type - native struct type
     * @param values - struct arguments
     */
    public final NativeBuffer writeCompound(CkDataType type, Object... values) {
        // Only composite types have a member list to match the values against.
        if (!type.isComposite()) {
            throw new IllegalArgumentException(String.format("Native type %s should be compound", type));
        }

        // One value per member, indexed the same as the members.
        Object[] subTypes = type.copyMembers();
        if (subTypes.length != values.length) {
            throw new IllegalArgumentException(String.format("Amount of subtypes and arguments doesn't match: %d != %d", subTypes.length, values.length));
        }

        for (int i = 0; i < subTypes.length; i += 1) {
            Object subType = subTypes[i];
            // An array member is given as a CkDataType array whose first entry is the element
            // type; its value is written element by element, members back to back with no padding
            // between them.
            if (subType instanceof CkDataType[]) {
                CkDataType arrayDataType = ((CkDataType[]) subType)[0];
                writeArray(arrayDataType, values[i]);
            } else {
                writeObject((CkDataType) subType, values[i]);
            }
        }
        return this;
    }

    /**
     * Integer and Long values are written at the member's size, a byte array one element per byte
     * in the member type; any other value kind throws.
     */
    private void writeObject(CkDataType type, Object value) {
        if (value instanceof Long) {
            writeValue(type, (Long) value);
        } else if (value instanceof Integer) {
            writeValue(type, ((Integer) value).longValue());
        } else if (value instanceof byte[]) {
            writeBytes(type, (byte[]) value);
        } else {
            throw new IllegalStateException(String.format("Unsupported type: %s for value: %s", type, value));
        }
    }

    /**
     * Goes through java.lang.reflect.Array so primitive arrays such as long[] work: each element
     * is boxed and must come out as Long, Integer or byte[] for writeObject to accept it.
     */
    private void writeArray(CkDataType type, Object value) {
        int length = Array.getLength(value);
        for (int i = 0; i < length; i++) {
            Object arrayValue = Array.get(value, i);
            writeObject(type, arrayValue);
        }
    }

    /**
     * Reads two consecutive bytes, major version first, then minor.
     */
    public final Version readVersion() {
        final int major = (int) readValue(CkDataType.CK_BYTE);
        final int minor = (int) readValue(CkDataType.CK_BYTE);
        return new Version(major, minor);
    }

    /**
     * For CK_UTF8CHAR the length bytes are decoded as UTF-8 and returned untrimmed; for other
     * types each element becomes one char and leading and trailing blanks are trimmed, so a
     * space-padded "Token   " reads as "Token".
     */
    public final String readString(CkDataType type, int length) {
        if (type == CkDataType.CK_UTF8CHAR) {
            byte[] bytes = readBytes(type, length);
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; ++i) {
                sb.append((char) readValue(type));
            }
            return sb.toString().trim();
        }
    }

    /**
     * With CK_UTF8CHAR the element count is the UTF-8 byte count, which can exceed the string
     * length ("é" takes 2 bytes); other types write one element per UTF-16 char.
     */
    public final NativeBuffer writeString(CkDataType type, String string) {
        if (type == CkDataType.CK_UTF8CHAR) {
            byte[] bytes;
            try {
                bytes = string.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            writeBytes(type, bytes);
        } else {
            for (int i = 0; i < string.length(); ++i) {
                writeValue(type, string.charAt(i));
            }
        }

        return this;
    }

    /**
     * One element per char, cut down by writeValue to the type's size; NativeSession writes its
     * PINs this way.
     */
    public final NativeBuffer writeChars(CkDataType type, char[] string) {
        for (int i = 0; i < string.length; ++i) {
            writeValue(type, string[i]);
        }

        return this;
    }

    public final byte[] readBytes(CkDataType type, int length) {
        byte[] bytes = new byte[length];

        for (int i = 0; i < bytes.length; ++i) {
            // Each element, whatever its width, is narrowed to its low byte.
            bytes[i] = (byte) this.readValue(type);
        }

        return bytes;
    }

    public final NativeBuffer writeBytes(CkDataType type, byte[] bytes) {
        return writeBytesRange(type, bytes, 0, bytes.length);
    }

    private NativeBuffer writeBytesRange(CkDataType type, byte[] bytes, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            // Masking turns a negative byte into 0..255 before widening, so -1 is written as 255
            // rather than as a sign-extended value in wider types.
            writeValue(type, bytes[offset++] & 0xFF);
        }

        return this;
    }

    /**
     * Sums field sizes into a byte count with no alignment between fields, so any padding a native
     * struct needs must be added with addPadding at the right place.
     */
    public static class Builder {
        private int size;

        public final Builder addArray(CkDataType type, int amount) {
            int length = type.computeSize();
            size += length * amount;
            return this;
        }

        public final Builder addField(CkDataType type) {
            size += type.computeSize();
            return this;
        }

        public final Builder addPadding(int bytes) {
            size += bytes;
            return this;
        }

        /**
         * Each call allocates a new buffer of the size summed so far.
         */
        public final NativeBuffer build() {
            return new NativeBuffer(size);
        }
    }

    public final int position() {
        return this.buffer.position();
    }

    /**
     * Copies the bytes from the start up to the current position, then restores the position even
     * on failure; after writing 6 bytes it returns those 6 and the position stays 6.
     */
    public final byte[] toByteArray() {
        final int length = this.buffer.position();
        try {
            this.buffer.rewind();
            final byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = this.buffer.get();
            }
            return data;
        } finally {
            this.buffer.position(length);
        }
    }

    /**
     * Reads an int's 32 bits as unsigned: -1 becomes 4294967295.
     */
    public static long toUnsigned(int value) {
        return ((long) value) & 0xFFFFFFFFL;
    }
}
