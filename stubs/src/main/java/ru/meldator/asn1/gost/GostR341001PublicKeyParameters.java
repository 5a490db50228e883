/*
 * Stand-in for the maker's ASN.1 library: GostR3410-2001-PublicKeyParameters of RFC 4491, a
 * SEQUENCE of the curve's parameter set and the digest parameter set (optional in the 2012 form).
 */
package ru.meldator.asn1.gost;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;

import ru.meldator.asn1.Asn1;
import ru.meldator.oid.ObjectIdentifier;

public class GostR341001PublicKeyParameters implements Asn1.Encodable {

    private final ObjectIdentifier publicKeyParamSet;
    private final ObjectIdentifier digestParamSet;

    public GostR341001PublicKeyParameters(ObjectIdentifier publicKeyParamSet, ObjectIdentifier digestParamSet) {
        this.publicKeyParamSet = publicKeyParamSet;
        this.digestParamSet = digestParamSet;
    }

    public GostR341001PublicKeyParameters(ASN1Primitive primitive) {
        GOST3410PublicKeyAlgParameters parameters = GOST3410PublicKeyAlgParameters.getInstance(primitive);
        this.publicKeyParamSet = Asn1.toOid(parameters.getPublicKeyParamSet());
        this.digestParamSet = Asn1.toOid(parameters.getDigestParamSet());
    }

    public ObjectIdentifier getPublicKeyParamSet() {
        return publicKeyParamSet;
    }

    public ObjectIdentifier getDigestParamSet() {
        return digestParamSet;
    }

    @Override
    public ASN1Encodable toAsn1() {
        return new GOST3410PublicKeyAlgParameters(new ASN1ObjectIdentifier(publicKeyParamSet.toString()),
                digestParamSet == null ? null : new ASN1ObjectIdentifier(digestParamSet.toString()));
    }
}
