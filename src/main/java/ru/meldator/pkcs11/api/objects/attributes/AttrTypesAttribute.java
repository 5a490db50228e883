package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * ATTR_TYPES.
 *
 */
@AttributeCode(code = 0x85)
@ExcludeObfuscation
public final class AttrTypesAttribute extends ByteArrayAttribute {

    /**
     * Конструктор аттрибута.
     *
     * @param certificateOIDs массив OID'ов
     */
    public AttrTypesAttribute(final byte[] certificateOIDs) {
        // The array is copied by the superclass constructor; the OIDs are kept as raw encoded
        // bytes.
        super(certificateOIDs);
    }

    /**
     * Конструктор аттрибута.
     *
     * @param buffer буфер
     * @param size размер записи
     */
    public AttrTypesAttribute(final NativeBuffer buffer, final int size) {
        // Reads exactly size bytes. The signature must stay (NativeBuffer, int) so that
        // getAttribute can find it by reflection.
        super(buffer, size);
    }
}
