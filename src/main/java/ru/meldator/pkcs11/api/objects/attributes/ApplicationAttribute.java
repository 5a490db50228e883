/*
 * Binds code 0x10 to a string value; the (NativeBuffer, int) constructor is the one getAttribute
 * looks up when reading it from an object.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * APPLICATION.
 *
 */
@AttributeCode(code = 0x10)
@ExcludeObfuscation
public final class ApplicationAttribute extends StringAttribute {

    public ApplicationAttribute(final String value) {
        super(value);
    }

    public ApplicationAttribute(final NativeBuffer buffer, final int size) {
        super(buffer, size);
    }
}
