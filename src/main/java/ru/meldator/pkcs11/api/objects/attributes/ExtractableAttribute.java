/*
 * Boolean attribute with code 0x162, stored as one CK_BBOOL.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * EXTRACTABLE.
 *
 */
@AttributeCode(code = 0x162)
@ExcludeObfuscation
public final class ExtractableAttribute extends BooleanAttribute {

    public ExtractableAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because one CK_BBOOL is read.
     */
    public ExtractableAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
