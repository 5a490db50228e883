package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * ID.
 *
 */
@AttributeCode(code = 0x102)
@ExcludeObfuscation
public final class IdAttribute extends ByteArrayAttribute {

    /**
     * Конструктор аттрибута.
     *
     * @param value идентификатор
     */
    public IdAttribute(final byte[] value) {
        // The identifier is copied on construction.
        super(value);
    }

    /**
     * Конструктор аттрибута.
     *
     * @param buffer буфер
     * @param size размер записи
     */
    public IdAttribute(final NativeBuffer buffer, final int size) {
        // Reads size raw bytes. The signature must stay (NativeBuffer, int) for reflection.
        super(buffer, size);
    }
}
