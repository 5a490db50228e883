package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Serial Number". Attribute contains a binary-code serial number.
 */
@AttributeCode(code = 0x00000082)
@ExcludeObfuscation
public final class SerialNumberAttribute extends ByteArrayAttribute {

    /**
     * @param serialNumber a binary-code serial number
     */
    public SerialNumberAttribute(final byte[] serialNumber) {
        // Stored as raw bytes with no parsing.
        super(serialNumber);
    }

    /**
     * (public for internal use only)
     */
    public SerialNumberAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads sizeOfValue bytes of the serial number.
        super(nativeBuffer, sizeOfValue);
    }
}
