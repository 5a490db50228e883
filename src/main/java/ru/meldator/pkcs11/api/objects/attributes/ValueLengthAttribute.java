package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

import static ru.meldator.pkcs11.api.CkDataType.CK_BBOOL;
import static ru.meldator.pkcs11.api.CkDataType.CK_BYTE;

/**
 * Held in one byte: 0..255 only.
 */
@AttributeCode(code = 0x00000161)
@ExcludeObfuscation
public class ValueLengthAttribute implements WritableAttribute {

    private int value;

    public ValueLengthAttribute(final int value) {
        this.value = value;
    }

    /**
     * (public for internal use only)
     */
    public ValueLengthAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Only the first byte is read whatever sizeOfValue says; the mask makes it 0..255.
        value = nativeBuffer.readBytes(CK_BYTE, 1)[0] & 0xFF;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void write(final NativeBuffer nativeBuffer) {
        // The cast keeps the low 8 bits: 256 is written as 0 and 300 as 44.
        nativeBuffer.writeBytes(CK_BYTE, new byte[]{(byte) value});
    }

    @Override
    public int getSizeOfValue() {
        // Reports the CK_BBOOL size, taken as one byte to match the single byte written.
        return CK_BBOOL.computeSize();
    }
}
