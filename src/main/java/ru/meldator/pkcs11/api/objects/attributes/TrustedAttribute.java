package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Trusted". Attribute indicates whether the object is trusted.
 */
@AttributeCode(code = 0x00000086)
@ExcludeObfuscation
public final class TrustedAttribute extends BooleanAttribute implements WritableAttribute {

    /**
     * @param value the value which states whether the object is trusted:
     *              <var>true</var> if the certificate is trusted and <var>false</var> if certificate
     *              is not trusted.
     */
    public TrustedAttribute(final boolean value) {
        // Naming WritableAttribute again changes nothing, since the boolean base already fixes how
        // it is written.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public TrustedAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the boolean base reads a fixed size.
        super(nativeBuffer);
    }
}
