package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Defines the ability to be serialized into {@link NativeBuffer}.
 */
public interface WritableAttribute {

    /**
     * Writes this attribute into {@link NativeBuffer}.
     */
    void write(NativeBuffer nativeBuffer);

    /**
     * @return size of written segment.
     */
    int getSizeOfValue();
}
