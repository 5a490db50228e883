/*
 * Boolean attribute with code 0x202, read and written as one CK_BBOOL.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * ALWAYS_AUTHENTICATE.
 *
 */
@AttributeCode(code = 0x202)
@ExcludeObfuscation
public final class AlwaysAuthenticateAttribute extends BooleanAttribute {

    public AlwaysAuthenticateAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because the value is one CK_BBOOL.
     */
    public AlwaysAuthenticateAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
