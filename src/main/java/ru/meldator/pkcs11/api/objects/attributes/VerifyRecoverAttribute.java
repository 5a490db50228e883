package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Verify Recover". Attribute defines whether the key can be used for verification of {@link
 * SignRecoverAttribute CKA_SIGN_RECOVER} signature.
 */
@AttributeCode(code = 0x0000010B)
@ExcludeObfuscation
public class VerifyRecoverAttribute extends BooleanAttribute {

    /**
     * @param value the value which states whether the key can be used for verification of {@link
     *              SignRecoverAttribute CKA_SIGN_RECOVER} signature:
     *              <ul>
     *                  <li>
     *                      <var>true</var> if object can be used for a verification of {@link
     *                      SignRecoverAttribute CKA_SIGN_RECOVER} signature otherwise <var>false</var>.
     *                  </li>
     *              </ul>
     */
    public VerifyRecoverAttribute(final boolean value) {
        // Pairs with SignRecoverAttribute: true lets the key check signatures from which the data
        // is recovered.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public VerifyRecoverAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused here.
        super(nativeBuffer);
    }
}
