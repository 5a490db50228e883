/*
 * Wraps one MechanismType as the attribute with code 0x166 and delegates decoding, encoding and
 * sizing to that value.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.MechanismType;

/**
 * KEY_GEN_MECHANISM.
 *
 */
@AttributeCode(code = 0x166)
@ExcludeObfuscation
public final class KeyGenMechanismAttribute implements WritableAttribute {

    /** Атрибут. */
    private MechanismType mechanismType;

    /**
     * Конструктор аттрибута.
     *
     * @param mechanismType значение аттрибута
     */
    public KeyGenMechanismAttribute(final MechanismType mechanismType) {
        this.mechanismType = mechanismType;
    }

    /**
     * Конструктор.
     *
     * @param nativeBuffer буфер
     * @param size размер записи
     */
    public KeyGenMechanismAttribute(final NativeBuffer nativeBuffer, final int size) {
        // Decoding goes through MechanismType.read with the record size, then through the value
        // constructor.
        this(MechanismType.read(nativeBuffer, size));
    }

    /**
     * Значение аттрибута.
     *
     * @return тип механизма
     */
    public final MechanismType getValue() {
        return this.mechanismType;
    }

    /** {@inheritDoc} */
    @Override
    public final void write(final NativeBuffer buffer) {
        // Encoding is left wholly to the mechanism type; a null value makes this call throw
        // NullPointerException.
        this.mechanismType.write(buffer);
    }

    /** {@inheritDoc} */
    @Override
    public final int getSizeOfValue() {
        // The reported size comes from the mechanism type, so it always matches what write emits.
        return this.mechanismType.getSizeOfValue();
    }
}
