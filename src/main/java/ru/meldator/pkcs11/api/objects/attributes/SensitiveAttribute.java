package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Sensitive". Attribute indicates whether the object is sensitive.
 */
@AttributeCode(code = 0x00000103)
@ExcludeObfuscation
public final class SensitiveAttribute extends BooleanAttribute {

    /**
     * @param value <var>true</var> if the object is sensitive,
     *              otherwise <var>false</var>
     */
    public SensitiveAttribute(final boolean value) {
        // Sensitive keys keep their value hidden from attribute reads.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public SensitiveAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the boolean size is fixed.
        super(nativeBuffer);
    }
}
