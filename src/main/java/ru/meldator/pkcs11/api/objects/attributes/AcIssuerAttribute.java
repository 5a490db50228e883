package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * AC_ISSUER.
 *
 */
@AttributeCode(code = 0x83)
@ExcludeObfuscation
public final class AcIssuerAttribute extends ByteArrayAttribute {

    /**
     * Конструктор аттрибута из закодированного значения.
     *
     * @param encodedAcIssuer кодированное значение
     */
    public AcIssuerAttribute(final byte[] encodedAcIssuer) {
        // The encoded value is copied by the superclass, so later changes to the caller's array do
        // not affect this attribute.
        super(encodedAcIssuer);
    }

    /**
     * Конструктор.
     *
     * @param buffer буфер
     * @param size размер записи
     */
    public AcIssuerAttribute(final NativeBuffer buffer, final int size) {
        // Used by reflection in ObjectAttributes.getAttribute, so this signature must stay
        // (NativeBuffer, int).
        super(buffer, size);
    }
}
