/*
 * Boolean attribute type whose value comes either from a Java boolean or from a native buffer.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

@AttributeCode(code = 0x00000164)
@ExcludeObfuscation
public class NeverExtractableAttribute extends BooleanAttribute {

    public NeverExtractableAttribute(final boolean value) {
        super(value);
    }
    /**
     * (public for internal use only)
     */
    public NeverExtractableAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Only the buffer is passed on; the sizeOfValue argument is not used here.
        super(nativeBuffer);
    }
}
