package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

import static ru.meldator.pkcs11.api.CkDataType.CK_UTF8CHAR;

/**
 * Value equality by class and string, so two attribute types holding the same text are never
 * equal.
 */
@ExcludeObfuscation
abstract class StringAttribute implements WritableAttribute {

    private String value;

    protected StringAttribute(final String value) {
        this.value = value;
    }

    protected StringAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue gives the length of the UTF-8 text in the buffer.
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
        // Counts UTF-16 chars, not UTF-8 bytes: "é" is 1 char but 2 bytes. A null value throws
        // here.
        return CK_UTF8CHAR.computeSize() * value.length();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so subclasses never count as equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final StringAttribute that = (StringAttribute) o;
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
