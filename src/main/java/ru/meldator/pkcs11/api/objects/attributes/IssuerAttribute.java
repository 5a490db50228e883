package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * ISSUER.
 *
 */
@AttributeCode(code = 0x81)
@ExcludeObfuscation
public final class IssuerAttribute extends ByteArrayAttribute {

    /**
     * Конструктор аттрибута из закодированного значения.
     *
     * @param encodedIssuer кодированное значение
     */
    public IssuerAttribute(final byte[] encodedIssuer) {
        // The encoded issuer is copied, so the caller keeps ownership of its array.
        super(encodedIssuer);
    }

    /**
     * Конструктор.
     *
     * @param buffer буфер
     * @param size размер записи
     */
    public IssuerAttribute(final NativeBuffer buffer, final int size) {
        // Reads size raw bytes. The signature must stay (NativeBuffer, int) for reflection.
        super(buffer, size);
    }
}
