/* Stand-in for the maker's ASN.1 library: X.509 SubjectPublicKeyInfo; the key is the BIT STRING's content. */
package ru.meldator.asn1.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import ru.meldator.asn1.Asn1;

public final class SubjectPublicKeyInfo implements Asn1.Encodable {

    private final AlgorithmIdentifier algorithm;
    private final byte[] key;

    public SubjectPublicKeyInfo(AlgorithmIdentifier algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    public SubjectPublicKeyInfo(ASN1Primitive primitive) throws IOException {
        org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(primitive);
        this.algorithm = new AlgorithmIdentifier(info.getAlgorithm().toASN1Primitive());
        this.key = info.getPublicKeyData().getOctets();
    }

    public AlgorithmIdentifier getAlgorithm() {
        return algorithm;
    }

    public byte[] getKey() {
        return key;
    }

    @Override
    public ASN1Encodable toAsn1() {
        return new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
                org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(algorithm.toAsn1()), key);
    }
}
