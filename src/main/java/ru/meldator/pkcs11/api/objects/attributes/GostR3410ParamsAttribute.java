/*
 * Binds code 0x250 to an object identifier value kept by OIDAttribute.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * CKA_GOSTR3410_PARAMS.
 *
 */
@AttributeCode(code = 0x250)
@ExcludeObfuscation
public final class GostR3410ParamsAttribute extends OIDAttribute {

    public GostR3410ParamsAttribute(final ObjectIdentifier oid) {
        super(oid);
    }

    /**
     * This (NativeBuffer, int) shape is the one getAttribute finds by reflection when reading the
     * attribute.
     */
    public GostR3410ParamsAttribute(final NativeBuffer buffer, final int size) {
        super(buffer, size);
    }
}
