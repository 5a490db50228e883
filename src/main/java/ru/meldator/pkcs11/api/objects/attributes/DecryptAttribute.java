/*
 * Boolean attribute with code 0x105, stored as one CK_BBOOL.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * DECRYPT.
 *
 */
@AttributeCode(code = 0x105)
@ExcludeObfuscation
public final class DecryptAttribute extends BooleanAttribute {

    public DecryptAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because one CK_BBOOL is read.
     */
    public DecryptAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
