package ru.meldator.pkcs11.api.objects.attributes;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Sub Prime". Attribute contains parameter <var>Q</var>.
 */
@AttributeCode(code = 0x00000131)
@ExcludeObfuscation
public class SubPrimeAttribute extends ByteArrayAttribute {

    /**
     * @param value the <var>Q</var> parameter
     * @param numberOfBits size of the value
     */
    public SubPrimeAttribute(final BigInteger value, int numberOfBits) {
        // Built from a BigInteger plus its bit size, like PrimeAttribute.
        super(value, numberOfBits);
    }

    /**
     * (public for internal use only)
     */
    public SubPrimeAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads sizeOfValue bytes.
        super(nativeBuffer, sizeOfValue);
    }
}
