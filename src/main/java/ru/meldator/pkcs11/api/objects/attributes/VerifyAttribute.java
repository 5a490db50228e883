package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Verify". Attribute defines whether the key can be used for data verification (/for HMAC
 * authentication).
 */
@AttributeCode(code = 0x0000010A)
@ExcludeObfuscation
public final class VerifyAttribute extends BooleanAttribute {

    /**
     * @param value indicates whether the object can be used for data verification (/for HMAC
     *              authentication), where a message is received at the same time as the signature:
     *              <ul> <li><var>true</var> if the object can be used for data verification
     *              otherwise <var>false</var>.</li> </ul>
     */
    public VerifyAttribute(final boolean value) {
        // Marks whether the key may check signatures or MACs.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public VerifyAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the boolean base reads a fixed size.
        super(nativeBuffer);
    }

}
