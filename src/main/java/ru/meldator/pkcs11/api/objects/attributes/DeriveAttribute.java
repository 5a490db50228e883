/*
 * Boolean attribute with code 0x10C, stored as one CK_BBOOL.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * DERIVE.
 *
 */
@AttributeCode(code = 0x10C)
@ExcludeObfuscation
public final class DeriveAttribute extends BooleanAttribute {

    public DeriveAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because one CK_BBOOL is read.
     */
    public DeriveAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
