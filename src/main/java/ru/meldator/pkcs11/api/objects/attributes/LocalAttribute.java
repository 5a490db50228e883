/*
 * Boolean attribute with code 0x163, stored as one CK_BBOOL.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * LOCAL.
 *
 */
@AttributeCode(code = 0x163)
@ExcludeObfuscation
public final class LocalAttribute extends BooleanAttribute {

    public LocalAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because one CK_BBOOL is read.
     */
    public LocalAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
