package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute contains the identifier of GOST R 34.10 parameters.
 */
@AttributeCode(code = 0xC4321001)
@ExcludeObfuscation
public final class Tk26GostR3410ParamsAttribute extends OIDAttribute {

    /**
     * @param oid The parameters identifier
     */
    public Tk26GostR3410ParamsAttribute(final ObjectIdentifier oid) {
        // Encoded to DER once, in OIDAttribute.
        super(oid);
    }

    /**
     * (public for internal use only)
     */
    public Tk26GostR3410ParamsAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // The bytes must decode as an OID, or a RuntimeException is thrown.
        super(nativeBuffer, sizeOfValue);
    }
}
