/*
 * Base for text attributes, kept as a Java String and written to a native buffer as CK_UTF8CHAR
 * data. Equality, hashing and toString depend on the runtime class and the string. Two different
 * subclasses holding the same text are therefore not equal.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

import static ru.meldator.pkcs11.api.CkDataType.CK_UTF8CHAR;

import java.nio.charset.StandardCharsets;

@ExcludeObfuscation
abstract class StringAttribute implements WritableAttribute {

    private String value;

    protected StringAttribute(final String value) {
        this.value = value;
    }

    protected StringAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // The caller-supplied sizeOfValue decides how much is read.
        value = nativeBuffer.readString(CK_UTF8CHAR, sizeOfValue);
    }

    public final String getValue() {
        return value;
    }

    @Override
    public final void write(final NativeBuffer nativeBuffer) {
        nativeBuffer.writeString(CK_UTF8CHAR, value);
    }

    @Override
    public final int getSizeOfValue() {
        // Counts the UTF-8 bytes that write puts out. A null value throws here.
        return CK_UTF8CHAR.computeSize() * value.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps equals symmetric between
        // subclasses.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final StringAttribute that = (StringAttribute) o;
        // Two null values count as equal; this matches hashCode returning 0 for null.
        return value == null ? that.value == null : value.equals(that.value);
    }

    @Override
    public final int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), getValue());
    }
}
