/* Stand-in for the maker's ASN.1 library: GOST R 34.10-2012 256-bit key parameters (TC26), encoded as the 2001 ones are. */
package ru.meldator.asn1.gost;

import org.bouncycastle.asn1.ASN1Primitive;

import ru.meldator.oid.ObjectIdentifier;

public class GostR341012v256PublicKeyParameters extends GostR341001PublicKeyParameters {

    public GostR341012v256PublicKeyParameters(ObjectIdentifier publicKeyParamSet, ObjectIdentifier digestParamSet) {
        super(publicKeyParamSet, digestParamSet);
    }

    public GostR341012v256PublicKeyParameters(ASN1Primitive primitive) {
        super(primitive);
    }
}
