/*
 * Attribute holding a length that is read from and written to a native buffer as one CK_ULONG but
 * stored as a Java int.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

import static ru.meldator.pkcs11.api.CkDataType.CK_ULONG;

/**
 * Held in a CK_ULONG.
 */
@AttributeCode(code = 0x00000161)
@ExcludeObfuscation
public class ValueLengthAttribute implements WritableAttribute {

    private int value;

    public ValueLengthAttribute(final int value) {
        this.value = value;
    }

    /**
     * (public for internal use only)
     */
    public ValueLengthAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // The cast to int keeps only the low 32 bits. A value of 2^32 + 5, for example, becomes 5.
        value = (int) nativeBuffer.readValue(CK_ULONG);
    }

    public int getValue() {
        return value;
    }

    @Override
    public void write(final NativeBuffer nativeBuffer) {
        nativeBuffer.writeValue(CK_ULONG, value);
    }

    @Override
    public int getSizeOfValue() {
        // The size is that of one CK_ULONG, not of the int field.
        return CK_ULONG.computeSize();
    }
}
