/*
 * Stand-in for the maker's ASN.1 library: a GOST R 34.10 public key as RFC 4491 encodes it, an
 * OCTET STRING holding X then Y, each little-endian.
 */
package ru.meldator.asn1.gost;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

import ru.meldator.asn1.Asn1;

public class GostR341001PublicKey implements Asn1.Encodable {

    private final byte[] key;

    public GostR341001PublicKey(byte[] key) {
        this.key = key.clone();
    }

    public GostR341001PublicKey(ASN1Primitive primitive) {
        this(ASN1OctetString.getInstance(primitive).getOctets());
    }

    public byte[] getKey() {
        return key.clone();
    }

    @Override
    public ASN1Encodable toAsn1() {
        return new DEROctetString(key);
    }
}
