/*
 * Boolean attribute with code 0x170, stored as one CK_BBOOL.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * MODIFIABLE.
 *
 */
@AttributeCode(code = 0x170)
@ExcludeObfuscation
public final class ModifiableAttribute extends BooleanAttribute {

    public ModifiableAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because exactly one CK_BBOOL is read.
     */
    public ModifiableAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
