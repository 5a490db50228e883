package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Wrap Key". Attribute defines whether the object can be used to wrap other keys.
 */
@AttributeCode(code = 0x00000106)
@ExcludeObfuscation
public final class WrapKeyAttribute extends BooleanAttribute {

    /**
     * @param value indicates whether the object can be used to wrap other keys: <ul>
     *              <li><var>true</var> if other keys can be wrapped using this key otherwise
     *              <var>false</var>.</li> </ul>
     */
    public WrapKeyAttribute(final boolean value) {
        // Marks whether the key may wrap others.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public WrapKeyAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the boolean size is fixed.
        super(nativeBuffer);
    }
}
