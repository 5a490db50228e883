package ru.meldator.pkcs11.api.objects.attributes;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Attribute "Subject". Attribute contains the encoded subject.
 */
@AttributeCode(code = 0x00000101)
@ExcludeObfuscation
public final class SubjectAttribute extends ByteArrayAttribute {

    /**
     * @param encodedSubject the bytes of the certificate subject (encoded in DER)
     */
    public SubjectAttribute(final byte[] encodedSubject) {
        // Expects DER bytes; they are not checked here.
        super(encodedSubject);
    }

    /**
     * (public for internal use only)
     */
    public SubjectAttribute(final NativeBuffer nativeBuffer, final int sizeOfValue) {
        // Reads sizeOfValue bytes of the subject.
        super(nativeBuffer, sizeOfValue);
    }
}
