package ru.meldator.pkcs11.api.objects.attributes;

import java.math.BigInteger;
import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Атрибут типа byte array.
 *
 */
@ExcludeObfuscation
abstract class ByteArrayAttribute implements WritableAttribute {

    /** Значение. */
    private final byte[] value;


    /**
     * Конструктор аттрибута с заданным значением.
     *
     * @param value значение
     */
    protected ByteArrayAttribute(final byte[] value) {
        // The caller's array is copied, so this attribute owns its bytes. A null array throws
        // here.
        this.value = value.clone();
    }

    /**
     * Конструктор аттрибута с вычитыванием из буфера.
     *
     * @param buffer буфер
     * @param size размер записи
     */
    protected ByteArrayAttribute(final NativeBuffer buffer, final int size) {
        this.value = buffer.readBytes(CkDataType.CK_BYTE, size);
    }

    /**
     * Конструктор аттрибута из числа. Байтовое представление числа - порядка little-endian.
     *
     * @param number число
     * @param size   количество байт (при выводе)
     */
    protected ByteArrayAttribute(final BigInteger number, final int size) {
        // For example, number 258 with size 3 gives bytes 02 01 00.
        this.value = ByteOrder.LittleEndian.bigIntegerToBytes(number, size);
    }

    /**
     * Значение аттрибута.
     *
     * @return копия значения
     */
    public final byte[] getValue() {
        // A copy is returned so callers cannot change the stored bytes.
        return this.value.clone();
    }

    /**
     * Получить значение аттрибута в виде {@link BigInteger}.
     *
     * @return число
     */
    public final BigInteger getValueAsBigInteger() {
        // The bytes are read as little-endian, so 02 01 becomes 258.
        return ByteOrder.LittleEndian.bytesToBigInteger(this.value, 0, this.value.length);
    }

    /** {@inheritDoc} */
    @Override
    public final void write(final NativeBuffer buffer) {
        buffer.writeBytes(CkDataType.CK_BYTE, this.value);
    }

    /** {@inheritDoc} */
    @Override
    public final int getSizeOfValue() {
        // The value is in bytes: array length times the CK_BYTE size.
        return this.value.length * CkDataType.CK_BYTE.computeSize();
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
        // The exact class must match, so an IdAttribute never equals a CheckValueAttribute holding
        // the same bytes.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final ByteArrayAttribute that = (ByteArrayAttribute) o;
        if (this.value == null) {
            return that.value == null;
        }
        return Arrays.equals(this.value, that.value);
    }

    /**
     * Хэш-код объекта.
     *
     * @return значение таблицы
     */
    @Override
    public final int hashCode() {
        return this.value != null ? Arrays.hashCode(this.value) : 0;
    }

    /**
     * Представление текста об атрибуте.
     *
     * @return текст
     */
    @Override
    public final String toString() {
        String data = "null";
        if (this.value != null) {
            StringBuilder sb = new StringBuilder();
            for (byte v : this.value) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                // Each byte is masked to an unsigned value and printed as two hex digits; for
                // example, -1 is shown as ff.
                sb.append(String.format("%02x", v & 0x000000ff));
            }
            data = sb.toString();
        }
        return String.format("%s(%s)", this.getClass().getSimpleName(), data);
    }
}
