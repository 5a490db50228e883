/*
 * Boolean attribute with code 0x165; unlike most siblings it is not final.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * ALWAYS_SENSITIVE.
 *
 */
@AttributeCode(code = 0x165)
@ExcludeObfuscation
public class AlwaysSensitiveAttribute extends BooleanAttribute {

    public AlwaysSensitiveAttribute(final boolean value) {
        super(value);
    }

    /**
     * The size argument is ignored because the value is one CK_BBOOL.
     */
    public AlwaysSensitiveAttribute(final NativeBuffer buffer, final int size) {
        super(buffer);
    }
}
