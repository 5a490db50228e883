/*
 * Attribute holding an object identifier both as a decoded ObjectIdentifier and as its ASN.1
 * encoding. One constructor encodes a given identifier, and the other reads raw bytes from a
 * buffer and decodes them. Either way, the stored encoded bytes are what write copies into the
 * buffer and what getSizeOfValue measures.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.api.NativeBuffer;

import static ru.meldator.pkcs11.api.CkDataType.CK_BYTE;

@ExcludeObfuscation
abstract class OIDAttribute implements WritableAttribute {

    private ObjectIdentifier value;

    private byte[] encoded;

    protected OIDAttribute(final ObjectIdentifier value) {
        try {
            this.value = value;
            // Encoding happens once at construction, so write and getSizeOfValue share one byte
            // array. An IOException is rethrown unchecked.
            try (final ByteArrayOutputStream output = new ByteArrayOutputStream();
                 final Asn1Writer writer = new Asn1Writer(output);
            ) {
                writer.writeObjectIdentifier(value);
                encoded = output.toByteArray();
            }
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    protected OIDAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Exactly sizeOfValue bytes are read, then decoded.
        encoded = nativeBuffer.readBytes(CK_BYTE, sizeOfValue);
        try {
            value = Asn1.decode(encoded, ObjectIdentifier.class);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public ObjectIdentifier getValue() {
        return value;
    }

    @Override
    public void write(final NativeBuffer nativeBuffer) {
        nativeBuffer.writeBytes(CK_BYTE, encoded);
    }

    @Override
    public int getSizeOfValue() {
        return encoded.length;
    }
}
