package ru.meldator.pkcs11.api.objects.attributes;

import java.util.Date;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Start Date". Attribute contains a date of beginning of using the object.
 */
@AttributeCode(code = 0x00000110)
@ExcludeObfuscation
public final class StartDateAttribute extends DateAttribute {

    /**
     * @param value the date of beginning of using the object
     */
    public StartDateAttribute(final Date value) {
        // The date base class does the encoding.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public StartDateAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // sizeOfValue goes unused; the date base reads its own fixed width.
        super(nativeBuffer);
    }
}
