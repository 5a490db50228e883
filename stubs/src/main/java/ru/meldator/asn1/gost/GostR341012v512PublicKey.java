/* Stand-in for the maker's ASN.1 library: a GOST R 34.10-2012 512-bit public key, encoded as the 2001 one is. */
package ru.meldator.asn1.gost;

import org.bouncycastle.asn1.ASN1Primitive;

public class GostR341012v512PublicKey extends GostR341001PublicKey {

    public GostR341012v512PublicKey(byte[] key) {
        super(key);
    }

    public GostR341012v512PublicKey(ASN1Primitive primitive) {
        super(primitive);
    }
}
