package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Атрибут задает длину модуля ключа в битах.
 */
@AttributeCode(code = 0x00000121)
@ExcludeObfuscation
public final class ModulusBitsAttribute extends UnsignedLongAttribute {

    /**
     * @param value длина модуля ключа в битах
     */
    public ModulusBitsAttribute(int value) {
        // The int widens into the inherited long CK_ULONG value; it cannot exceed the int range,
        // so a negative argument stays negative.
        super(value);
    }

    /**
     * (public for internal use only)
     */
    public ModulusBitsAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads one CK_ULONG from the buffer; sizeOfValue goes up unchanged.
        super(nativeBuffer, sizeOfValue);
    }
}
