/*
 * Boolean attribute with code 0x104, stored as one CK_BBOOL.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * ENCRYPT.
 *
 */
@AttributeCode(code = 0x104)
@ExcludeObfuscation
public final class EncryptAttribute extends BooleanAttribute {

    public EncryptAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because one CK_BBOOL is read.
     */
    public EncryptAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
