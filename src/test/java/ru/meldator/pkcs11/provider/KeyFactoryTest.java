/*
 * Tests the provider's key factories for GOST R 34.10-2012 256-bit keys against a token fixture.
 * Key material comes from a Bouncy Castle pair in several forms: as X.509 and PKCS#8 encodings, as
 * raw little-endian GostR3410EncodedKeySpec values, or by reference to a token object through
 * PKCS11PublicKeySpec. Each resulting private and public pair is checked by signing and verifying
 * through signsFor. A second test checks that the untyped factory refuses foreign algorithms, null
 * or unknown spec types and keys it did not make.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost3410.GostR3410EncodedKeySpec;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.provider.keyFactory.PKCS11PublicKeySpec;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;

class KeyFactoryTest {

    /**
     * Signature algorithm used by signsFor; its 2012-256 digest matches the parameter set of the
     * keys built in this class.
     */
    private static final String SIGNATURE = "GOST3411-2012-256withGOST3410-2012-256";

    /**
     * A fresh provider for each test, since JUnit Jupiter creates a new test instance per test
     * method by default.
     */
    private final ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();

    /**
     * Gives the 32-byte little-endian form the raw specs take. asUnsignedByteArray pads to 32
     * big-endian bytes, so the value 1 becomes 31 zero bytes then 0x01, and reverse moves 0x01 to
     * the front.
     */
    private static byte[] le(BigInteger value) {
        return Arrays.reverse(BigIntegers.asUnsignedByteArray(32, value));
    }

    /**
     * True only if a signature over the bytes 1, 2, 3 made with privateKey verifies under
     * publicKey. One Signature object serves both steps because initVerify re-initialises it after
     * sign.
     */
    private boolean signsFor(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE, provider);
        signature.initSign(privateKey);
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(publicKey);
        signature.update(new byte[] {1, 2, 3});
        return signature.verify(signed);
    }

    @Test
    void publicAndPrivateKeysComeFromEverySpec() throws Exception {
        KeyPairGenerator bcGenerator = KeyPairGenerator.getInstance("ECGOST3410-2012", new BouncyCastleProvider());
        bcGenerator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair bc = bcGenerator.generateKeyPair();
        ECPublicKey bcPublic = (ECPublicKey) bc.getPublic();
        // The public value is X then Y, each 32 bytes little-endian, 64 bytes in all;
        // KeyPairGeneratorTest reads the token's encoding in this same layout.
        byte[] point = Arrays.concatenate(le(bcPublic.getW().getAffineX()), le(bcPublic.getW().getAffineY()));
        byte[] scalar = le(((ECPrivateKey) bc.getPrivate()).getS());

        // Both specs name the same parameter set and digest OIDs, so keys made from them pair up
        // for signsFor.
        GostR3410EncodedKeySpec publicSpec = new GostR3410EncodedKeySpec(TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA,
                TK26ObjectIdentifiers.id_tc26_gost3411_12_256, point, true);
        GostR3410EncodedKeySpec privateSpec = new GostR3410EncodedKeySpec(TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA,
                TK26ObjectIdentifiers.id_tc26_gost3411_12_256, scalar, false);
        // The "PKCS11" factory has no fixed key type, so it must take the type from the algorithm
        // identifier inside an encoded spec.
        KeyFactory untyped = KeyFactory.getInstance("PKCS11", provider);
        PublicKey fromX509 = untyped.generatePublic(new X509EncodedKeySpec(bc.getPublic().getEncoded()));
        PrivateKey fromPkcs8 = untyped.generatePrivate(new PKCS8EncodedKeySpec(bc.getPrivate().getEncoded()));
        assertEquals("GOST3410-2012-256", fromX509.getAlgorithm());
        // parameters without the optional digest set: the key gets the 2012-256 hash's
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(bc.getPublic().getEncoded());
        // Keeps the algorithm OID, only element 0 of the parameter sequence and the same public
        // key bits.
        byte[] noDigest = new SubjectPublicKeyInfo(new AlgorithmIdentifier(info.getAlgorithm().getAlgorithm(),
                new DERSequence(ASN1Sequence.getInstance(info.getAlgorithm().getParameters()).getObjectAt(0))),
                info.getPublicKeyData().getBytes()).getEncoded();
        // Template for public key objects whose GOST R 34.11 parameter set is the 2012-256 digest;
        // counting them before and after the import below shows its effect on the token.
        ru.meldator.pkcs11.api.objects.PublicKey hashed256 = new ru.meldator.pkcs11.api.objects.PublicKey();
        hashed256.setGost3411ParamSet(TK26ObjectIdentifiers.id_tc26_gost3411_12_256);
        int keys = TokenFixture.objects(provider, hashed256);
        // The imported key's encoding equals fromX509's, so the missing digest set was filled in
        // rather than dropped.
        assertArrayEquals(fromX509.getEncoded(), untyped.generatePublic(new X509EncodedKeySpec(noDigest)).getEncoded());
        // Exactly one more matching object, from the noDigest import alone, since the count was
        // taken after fromX509 and fromPkcs8 were made.
        assertEquals(keys + 1, TokenFixture.objects(provider, hashed256));
        assertTrue(signsFor(fromPkcs8, fromX509));
        // a raw key takes its type from the factory's name, which "PKCS11" does not give
        assertThrows(InvalidKeySpecException.class, () -> untyped.generatePublic(publicSpec));

        // The name and the OID string must each select a typed factory that accepts raw, X.509 and
        // PKCS#8 specs alike.
        for (String name : new String[] {"GOST3410-2012-256", "1.2.643.7.1.2.1.1.1"}) {
            KeyFactory factory = KeyFactory.getInstance(name, provider);
            PublicKey fromRaw = factory.generatePublic(publicSpec);
            PrivateKey fromRawPrivate = factory.generatePrivate(privateSpec);
            assertTrue(signsFor(fromRawPrivate, fromRaw), name);
            assertTrue(signsFor(factory.generatePrivate(new PKCS8EncodedKeySpec(bc.getPrivate().getEncoded())),
                    factory.generatePublic(new X509EncodedKeySpec(bc.getPublic().getEncoded()))), name);
            // A key made from the raw point yields the same X.509 encoding as the one imported
            // from Bouncy Castle's encoding, so raw and encoded imports agree.
            assertArrayEquals(fromX509.getEncoded(), factory.getKeySpec(fromRaw, X509EncodedKeySpec.class).getEncoded(), name);
        }

        KeyPair token = TokenFixture.keyPair(provider, "GOST3410-2012-256",
                new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A), "found");
        // This spec does not carry a key value; it holds the bytes of "found", the name given to
        // TokenFixture.keyPair above. The encoding and signature checks show the factory returned
        // that pair's public key.
        PublicKey found = KeyFactory.getInstance("GOST3410-2012-256", provider).generatePublic(new PKCS11PublicKeySpec("found".getBytes("ASCII")));
        assertArrayEquals(token.getPublic().getEncoded(), found.getEncoded());
        assertTrue(signsFor(token.getPrivate(), found));
    }

    @Test
    void unknownAlgorithmsAndSpecsAreRefused() throws Exception {
        // Every refusal below must be the checked InvalidKeySpecException, including the one for a
        // null spec.
        KeyFactory factory = KeyFactory.getInstance("PKCS11", provider);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        KeyPair pair = rsa.generateKeyPair();
        InvalidKeySpecException e = assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())));
        // The message begins with the RSA algorithm OID read from the key's encoding.
        assertTrue(e.getMessage().startsWith("Unsupported algorithm identifier:1.2.840.113549.1.1.1"));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded())));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(null));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new KeySpec() {}));
        // getKeySpec also refuses a key from the JDK's RSA generator.
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(pair.getPublic(), X509EncodedKeySpec.class));
    }
}
