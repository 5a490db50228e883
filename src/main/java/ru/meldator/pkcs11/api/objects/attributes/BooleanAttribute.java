package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Атрибут типа boolean.
 *
 */
@ExcludeObfuscation
abstract class BooleanAttribute implements WritableAttribute {

    /** Значение. */
    private final boolean value;

    /**
     * Конструктор аттрибута с заданным значением.
     *
     * @param value значение
     */
    protected BooleanAttribute(final boolean value) {
        this.value = value;
    }

    /**
     * Конструктор аттрибута с вычитыванием из буфера.
     *
     * @param buffer буфер
     */
    protected BooleanAttribute(final NativeBuffer buffer) {
        // Any non-zero CK_BBOOL is read as true; only 0 is false.
        this.value = buffer.readValue(CkDataType.CK_BBOOL) != 0;
    }

    /**
     * Значение аттрибута.
     *
     * @return значение
     */
    public final boolean getValue() {
        return this.value;
    }

    /** {@inheritDoc} */
    @Override
    public final void write(final NativeBuffer buffer) {
        // true is always written as 1, so reading a value and writing it back turns any non-zero
        // value into 1.
        buffer.writeValue(CkDataType.CK_BBOOL, this.value ? 1L : 0L);
    }

    /** {@inheritDoc} */
    @Override
    public final int getSizeOfValue() {
        return CkDataType.CK_BBOOL.computeSize();
    }

    /**
     * Сравнение.
     *
     * @param o объект для сравнения
     * @return флаг эквивалентности объектов
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so two different boolean attributes holding the same value
        // are not equal.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        final BooleanAttribute that = (BooleanAttribute) o;
        return this.value == that.value;
    }

    /**
     * Хэш-код объекта.
     *
     * @return значение таблицы
     */
    @Override
    public final int hashCode() {
        // The hash depends only on the value, so equal attributes hash the same. Attributes of
        // different classes may share a hash.
        return this.value ? 1 : 0;
    }

    /**
     * Представление текста об атрибуте.
     *
     * @return текст
     */
    @Override
    public final String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), this.getValue());
    }
}
