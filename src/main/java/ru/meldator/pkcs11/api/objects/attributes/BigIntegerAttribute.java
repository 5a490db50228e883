package ru.meldator.pkcs11.api.objects.attributes;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * BigIntegerAttribute.
 *
 */
@ExcludeObfuscation
abstract class BigIntegerAttribute implements WritableAttribute {
    private BigInteger value;
    private int size;

    /**
     * Конструктор аттрибута.
     *
     * @param value число
     * @param size  размер ключа (в байтах) для вывода в формате little-endian
     */
    protected BigIntegerAttribute(final BigInteger value, int size) {
        // The number is kept as given. Its byte form is produced only at write time, padded or cut
        // to size.
        this.value = value;
        this.size = size;
    }

    /**
     * Конструктор аттрибута.
     *
     * @param buffer буфер, из которого читается число в формате little-endian
     * @param size   размер числа
     */
    protected BigIntegerAttribute(final NativeBuffer buffer, final int size) {
        // size comes from the token, so the output width matches the input width when the value is
        // written back.
        byte[] bytes = buffer.readBytes(CkDataType.CK_BYTE, size);
        this.value = ByteOrder.LittleEndian.bytesToBigInteger(bytes, 0, bytes.length);
        this.size = size;
    }

    /**
     * Значение аттрибута.
     *
     * @return число
     */
    public BigInteger getValue() {
        return this.value;
    }

    /** {@inheritDoc} */
    @Override
    public void write(final NativeBuffer buffer) {
        // The value is written in little-endian order at the fixed width size. getSizeOfValue must
        // return the same size so the template layout is correct.
        byte[] bytes = ByteOrder.LittleEndian.bigIntegerToBytes(this.value, this.size);
        buffer.writeBytes(CkDataType.CK_BYTE, bytes);
    }

    /** {@inheritDoc} */
    @Override
    public int getSizeOfValue() {
        return size;
    }
}
