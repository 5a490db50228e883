/*
 * Date attribute with code 0x111, using DateAttribute's fixed 8-character year, month, day layout.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import java.util.Date;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * END_DATE.
 *
 */
@AttributeCode(code = 0x111)
@ExcludeObfuscation
public final class EndDateAttribute extends DateAttribute {

    /**
     * Конструктор аттрибута.
     *
     * @param value значение
     */
    public EndDateAttribute(final Date value) {
        // The Date is split into day, month and year using the default time zone.
        super(value);
    }

    public EndDateAttribute(final NativeBuffer buffer, final int size) {
        // The size is ignored because the date layout has a fixed width.
        super(buffer);
    }
}
