/*
 * Stand-in for the maker's ASN.1 library: PKCS#8 PrivateKeyInfo of a GOST R 34.10 key. The
 * private key comes out as the little-endian scalar, whether the encoding holds it as an OCTET
 * STRING of little-endian bytes, an INTEGER, or raw little-endian bytes.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public final class PrivateKeyInfo {

    private final AlgorithmIdentifier privateKeyAlgorithm;
    private final byte[] privateKey;

    public PrivateKeyInfo(ASN1Primitive primitive) throws IOException {
        org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(primitive);
        this.privateKeyAlgorithm = new AlgorithmIdentifier(info.getPrivateKeyAlgorithm().toASN1Primitive());
        byte[] octets = info.getPrivateKey().getOctets();
        byte[] key;
        try {
            ASN1Primitive inner = ASN1Primitive.fromByteArray(octets);
            if (inner instanceof ASN1Integer) {
                key = Arrays.reverse(BigIntegers.asUnsignedByteArray(((ASN1Integer) inner).getPositiveValue()));
            } else {
                key = ASN1OctetString.getInstance(inner).getOctets();
            }
        } catch (IOException | IllegalArgumentException raw) {
            key = octets;
        }
        this.privateKey = key;
    }

    public AlgorithmIdentifier getPrivateKeyAlgorithm() {
        return privateKeyAlgorithm;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
}
