/*
 * Stand-in for the maker's ASN.1 library: DER encoding and decoding of the types the provider
 * names, done by BouncyCastle. A type is built from its decoded form through a constructor that
 * takes an ASN1Primitive, and encodes itself through toAsn1().
 */
package ru.meldator.asn1;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

import ru.meldator.oid.ObjectIdentifier;

public final class Asn1 {

    private Asn1() {
    }

    /** Implemented by every type of this library that has a DER form. */
    public interface Encodable {
        ASN1Encodable toAsn1();
    }

    public static byte[] encode(Object object) throws IOException {
        return toAsn1(object).toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    public static <T> T decode(byte[] encoded, Class<T> type) throws IOException {
        ASN1Primitive primitive = ASN1Primitive.fromByteArray(encoded);
        try {
            if (type == ObjectIdentifier.class) {
                return type.cast(new ObjectIdentifier(ASN1ObjectIdentifier.getInstance(primitive).getId()));
            }
            return type.getConstructor(ASN1Primitive.class).newInstance(primitive);
        } catch (InvocationTargetException e) {
            throw new IOException("Cannot decode " + type.getSimpleName(), e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IOException("Cannot decode " + type.getSimpleName(), e);
        }
    }

    static ASN1Encodable toAsn1(Object object) {
        if (object instanceof ObjectIdentifier) {
            return new ASN1ObjectIdentifier(object.toString());
        }
        return ((Encodable) object).toAsn1();
    }

    public static ObjectIdentifier toOid(ASN1Encodable value) {
        return value == null ? null : new ObjectIdentifier(ASN1ObjectIdentifier.getInstance(value).getId());
    }
}
