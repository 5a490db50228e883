package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Private Object". Attribute indicates whether the object is private.
 */
@AttributeCode(code = 0x00000002)
@ExcludeObfuscation
public final class PrivateAttribute extends BooleanAttribute {

    /**
     * @param value <var>true</var> if the object is private, otherwise <var>false</var>
     */
    public PrivateAttribute(final boolean value) {
        // Set true to make a login needed before the object is seen.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public PrivateAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the boolean base reads a fixed size.
        super(nativeBuffer);
    }
}
