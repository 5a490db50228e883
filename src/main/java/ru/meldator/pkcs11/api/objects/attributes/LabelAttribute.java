/*
 * Binds code 0x03 to a string value; the (NativeBuffer, int) constructor is the one getAttribute
 * uses.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * LABEL.
 *
 */
@AttributeCode(code = 0x03)
@ExcludeObfuscation
public final class LabelAttribute extends StringAttribute {

    public LabelAttribute(final String value) {
        super(value);
    }

    public LabelAttribute(final NativeBuffer buffer, final int size) {
        super(buffer, size);
    }
}
