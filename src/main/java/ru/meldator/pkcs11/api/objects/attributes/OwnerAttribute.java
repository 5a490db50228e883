package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Owner". Attribute contains the encoded owner of the object.
 */
@AttributeCode(code = 0x00000084)
@ExcludeObfuscation
public final class OwnerAttribute extends ByteArrayAttribute {

    /**
     * @param encodedOwner the encoded owner of the object
     */
    public OwnerAttribute(final byte[] encodedOwner) {
        // The bytes are stored as given.
        super(encodedOwner);
    }

    /**
     * (public for internal use only)
     */
    public OwnerAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads sizeOfValue bytes of the encoded owner.
        super(nativeBuffer, sizeOfValue);
    }
}
