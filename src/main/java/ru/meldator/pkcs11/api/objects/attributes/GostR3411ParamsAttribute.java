/*
 * Binds code 0x251 to an object identifier value kept by OIDAttribute; unlike the two sibling GOST
 * parameter attributes, this class is not final.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * CKA_GOSTR3411_PARAMS.
 *
 */
@AttributeCode(code = 0x251)
@ExcludeObfuscation
public class GostR3411ParamsAttribute extends OIDAttribute {

    /**
     * Конструктор аттрибута.
     *
     * @param oid идентификатор OID
     */
    public GostR3411ParamsAttribute(final ObjectIdentifier oid) {
        super(oid);
    }

    /**
     * This (NativeBuffer, int) shape is the one getAttribute finds by reflection when reading the
     * attribute.
     */
    public GostR3411ParamsAttribute(final NativeBuffer buffer, final int size) {
        super(buffer, size);
    }
}
