/*
 * Base for attributes holding one CK_ULONG number, kept in a Java long. Both write and
 * getSizeOfValue use CK_ULONG, so the reported size matches what is written.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

import static ru.meldator.pkcs11.api.CkDataType.CK_ULONG;

@ExcludeObfuscation
abstract class UnsignedLongAttribute implements WritableAttribute {

    private long value;

    /**
     * The int widens with sign extension, so -1 becomes the long -1.
     */
    public UnsignedLongAttribute(final int value) {
        this.value = value;
    }

    /**
     * (public for internal use only)
     */
    public UnsignedLongAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue is ignored, and exactly one CK_ULONG is read.
        value = nativeBuffer.readValue(CK_ULONG);
    }

    public long getValue() {
        return value;
    }

    @Override
    public void write(final NativeBuffer nativeBuffer) {
        nativeBuffer.writeValue(CK_ULONG, value);
    }

    @Override
    public int getSizeOfValue() {
        return CK_ULONG.computeSize();
    }
}
