package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Sign". Attribute defines whether the key can be used for signing.
 */
@AttributeCode(code = 0x00000108)
@ExcludeObfuscation
public final class SignAttribute extends BooleanAttribute {

    /**
     * @param value <var>true</var> if the key can be used for signing, otherwise
     *              <var>false</var>
     */
    public SignAttribute(final boolean value) {
        // Marks whether the key may make signatures.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public SignAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Only the boolean base's fixed size is read; sizeOfValue goes unused.
        super(nativeBuffer);
    }
}
