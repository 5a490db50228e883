package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Token". Attribute indicates whether the object is stored on a token.
 */
@AttributeCode(code = 0x00000001)
@ExcludeObfuscation
public final class TokenAttribute extends BooleanAttribute {

    /**
     * @param value the value which states whether the object is stored on a token <var>true</var> if
     *              you want the key to be stored on a token, otherwise <var>false</var>.
     */
    public TokenAttribute(final boolean value) {
        // Set false for a session object that lives only while the session is open.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public TokenAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the boolean size is fixed.
        super(nativeBuffer);
    }
}
