package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Sign Recover". Attribute defines whether the key can be used for signing where the
 * data can be recovered from the signature (see {@link VerifyRecoverAttribute CKA_VERIFY_RECOVER}).
 */
@AttributeCode(code = 0x00000109)
@ExcludeObfuscation
public class SignRecoverAttribute extends BooleanAttribute {

    /**
     * Pairs with VerifyRecoverAttribute on the matching key.
     */
    public SignRecoverAttribute(final boolean value) {
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public SignRecoverAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the boolean base reads a fixed size.
        super(nativeBuffer);
    }
}
