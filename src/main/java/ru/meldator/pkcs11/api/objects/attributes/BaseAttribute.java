package ru.meldator.pkcs11.api.objects.attributes;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * BASE.
 *
 */
@AttributeCode(code = 0x132)
@ExcludeObfuscation
public class BaseAttribute extends BigIntegerAttribute {

    /**
     * Конструктор аттрибута.
     *
     * @param value   число
     * @param keySize размер ключа (в байтах) для вывода в формате little-endian
     */
    public BaseAttribute(BigInteger value, int keySize) {
        // keySize fixes the output length. For example, value 1 with keySize 4 is written as bytes
        // 01 00 00 00.
        super(value, keySize);
    }

    /**
     * Конструктор аттрибута.
     *
     * @param buffer буфер
     * @param size   размер записи
     */
    public BaseAttribute(NativeBuffer buffer, int size) {
        // The number is read as little-endian over the full reported size.
        super(buffer, size);
    }
}
