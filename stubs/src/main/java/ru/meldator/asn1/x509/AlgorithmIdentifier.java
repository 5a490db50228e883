/* Stand-in for the maker's ASN.1 library: X.509 AlgorithmIdentifier with DER-encoded parameters. */
package ru.meldator.asn1.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import ru.meldator.asn1.Asn1;
import ru.meldator.oid.ObjectIdentifier;

public final class AlgorithmIdentifier implements Asn1.Encodable {

    private final ObjectIdentifier identifier;
    private final byte[] parameters;

    public AlgorithmIdentifier(ObjectIdentifier identifier, byte[] parameters) {
        this.identifier = identifier;
        this.parameters = parameters;
    }

    public AlgorithmIdentifier(ASN1Primitive primitive) throws IOException {
        org.bouncycastle.asn1.x509.AlgorithmIdentifier id = org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(primitive);
        this.identifier = Asn1.toOid(id.getAlgorithm());
        this.parameters = id.getParameters() == null ? null : id.getParameters().toASN1Primitive().getEncoded();
    }

    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getParameters() {
        return parameters;
    }

    @Override
    public ASN1Encodable toAsn1() {
        try {
            return new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                    new org.bouncycastle.asn1.ASN1ObjectIdentifier(identifier.toString()),
                    parameters == null ? null : ASN1Primitive.fromByteArray(parameters));
        } catch (IOException e) {
            throw new IllegalArgumentException("Parameters are not DER", e);
        }
    }
}
