package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Unwrap Key". Attribute defines whether the object can be used to unwrap other keys.
 */
@AttributeCode(code = 0x00000107)
@ExcludeObfuscation
public final class UnwrapKeyAttribute extends BooleanAttribute {

    /**
     * @param value indicates whether the object can be used to unwrap other keys: <ul>
     *              <li><var>true</var> if other keys can be unwrapped using this key, otherwise
     *              <var>false</var>.</li> </ul>
     */
    public UnwrapKeyAttribute(final boolean value) {
        // Marks whether the key may unwrap others.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public UnwrapKeyAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Only the fixed boolean size is read.
        super(nativeBuffer);
    }
}
