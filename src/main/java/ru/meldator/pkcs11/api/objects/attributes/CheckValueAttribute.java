package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * CHECK_VALUE.
 *
 */
@AttributeCode(code = 0x90)
@ExcludeObfuscation
public final class CheckValueAttribute extends ByteArrayAttribute {

    /**
     * Конструктор аттрибута.
     *
     * @param value контрольное значение
     */
    public CheckValueAttribute(final byte[] value) {
        // The check value is copied on construction.
        super(value);
    }

    /**
     * Конструктор аттрибута.
     *
     * @param buffer буфер
     * @param size размер записи
     */
    public CheckValueAttribute(final NativeBuffer buffer, final int size) {
        // Reads size raw bytes from the buffer.
        super(buffer, size);
    }
}
