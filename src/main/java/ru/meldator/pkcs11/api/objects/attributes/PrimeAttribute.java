package ru.meldator.pkcs11.api.objects.attributes;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Prime". Attribute contains a <var>p</var> prime of domain parameters.
 */
@AttributeCode(code = 0x00000130)
@ExcludeObfuscation
public class PrimeAttribute extends BigIntegerAttribute {

    /**
     * @param value the value of the <var>p</var> prime.
     * @param numberOfBits size of the value
     */
    public PrimeAttribute(final BigInteger value, int numberOfBits) {
        // numberOfBits sets the size of the value passed to the base class.
        super(value, numberOfBits);
    }
    /**
     * (public for internal use only)
     */
    public PrimeAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // The value is built from sizeOfValue bytes.
        super(nativeBuffer, sizeOfValue);
    }
}
