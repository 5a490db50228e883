package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Prime Bits". Use this attribute to specify a bit size for generating the
 * <var>P</var> prime.
 */
@AttributeCode(code = 0x00000133)
@ExcludeObfuscation
public class PrimeBitsAttribute extends UnsignedLongAttribute {

    /**
     * @param value bit size for generating P parameter.
     */
    public PrimeBitsAttribute(int value) {
        // Bit size for generation; the same widening applies as in ModulusBitsAttribute.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public PrimeBitsAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads one CK_ULONG; sizeOfValue goes unused below.
        super(nativeBuffer, sizeOfValue);
    }
}
