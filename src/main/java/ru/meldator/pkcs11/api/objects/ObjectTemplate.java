/*
 * Converts a list of attributes into a native CK_ATTRIBUTE array that adapter calls take as a
 * buffer plus count; release frees that array once the native call is done.
 */
package ru.meldator.pkcs11.api.objects;

import java.nio.ByteBuffer;
import java.util.List;

import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.AttributeCode;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Basic object for create new object or search for exsisting
 *
 */
public final class ObjectTemplate {
    private final NativeBuffer attributeArray;
    private final int attributeCount;

    ObjectTemplate(List<? extends WritableAttribute> attList) {
        attributeArray = NativeBuffer.create(CkDataType.CK_ATTRIBUTE, attList.size());

        for (WritableAttribute attr : attList) {
            Class<? extends WritableAttribute> cls = attr.getClass();
            // The attribute type code comes from the AttributeCode annotation on the attribute's
            // class.
            int code = cls.getAnnotation(AttributeCode.class).code();
            int size = attr.getSizeOfValue();
            // Each value gets its own native buffer of exactly getSizeOfValue bytes, and the entry
            // records the type, that buffer and the same size; two attributes give two entries and
            // a count of 2.
            NativeBuffer nb = new NativeBuffer.Builder().addPadding(size).build();
            attr.write(nb);
            attributeArray
                    .writeValue(CkDataType.CK_ATTRIBUTE_TYPE, code)
                    .writeBuffer(nb)
                    .writeValue(CkDataType.CK_ULONG, size);
        }

        attributeCount = attList.size();
    }

    public final ByteBuffer getBuffer() {
        return attributeArray.getBuffer();
    }

    public final void release() {
        attributeArray.free();
    }


    public final int getCount() {
        return attributeCount;
    }
}
