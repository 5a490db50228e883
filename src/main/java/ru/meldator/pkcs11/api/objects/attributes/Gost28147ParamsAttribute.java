/*
 * Binds code 0x252 to an object identifier value kept by OIDAttribute.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * CKA_GOST28147_PARAMS.
 *
 */
@AttributeCode(code = 0x252)
@ExcludeObfuscation
public final class Gost28147ParamsAttribute extends OIDAttribute {

    public Gost28147ParamsAttribute(final ObjectIdentifier value) {
        super(value);
    }

    /**
     * This (NativeBuffer, int) shape is the one getAttribute finds by reflection when reading the
     * attribute.
     */
    public Gost28147ParamsAttribute(final NativeBuffer buffer, final int size) {
        super(buffer, size);
    }
}
