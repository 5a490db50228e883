package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Object ID". Attribute contains object identifier.
 */
@AttributeCode(code = 0x00000012)
@ExcludeObfuscation
public final class ObjectIdAttribute extends ByteArrayAttribute {

    /**
     * @param value object identifier
     */
    public ObjectIdAttribute(final byte[] value) {
        // Arbitrary bytes, unlike OIDAttribute, which holds a parsed OID.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public ObjectIdAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads sizeOfValue raw bytes.
        super(nativeBuffer, sizeOfValue);
    }
}
