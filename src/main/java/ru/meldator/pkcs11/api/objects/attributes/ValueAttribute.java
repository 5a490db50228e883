package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Value". Attribute contains value of an object (the certificate, key etc.)
 */
@AttributeCode(code = 0x00000011)
@ExcludeObfuscation
public final class ValueAttribute extends ByteArrayAttribute {

    /**
     * @param value value of an object
     */
    public ValueAttribute(final byte[] value) {
        // Holds the object's raw value bytes.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public ValueAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads sizeOfValue bytes.
        super(nativeBuffer, sizeOfValue);
    }
}
