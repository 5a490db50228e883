package ru.meldator.pkcs11.api.objects.attributes;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Public Exponent". Attribute contains a public exponent of an RSA key.
 */
@AttributeCode(code = 0x00000122)
@ExcludeObfuscation
public final class PublicExponentAttribute extends BigIntegerAttribute {

    /**
     * @param value a value of public exponent
     * @param numberOfBits size of the value
     */
    public PublicExponentAttribute(final BigInteger value, int numberOfBits) {
        // numberOfBits sets the length the exponent is written with.
        super(value, numberOfBits);
    }

    /**
     * (public for internal use only)
     */
    public PublicExponentAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads sizeOfValue bytes and turns them into the exponent.
        super(nativeBuffer, sizeOfValue);
    }
}
