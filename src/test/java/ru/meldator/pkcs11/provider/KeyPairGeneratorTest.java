/*
 * Tests token key pair generation for GOST R 34.10-2001 keys and for both sizes of 34.10-2012
 * keys. check confirms each pair's algorithm names and that the private key has no encoding. It
 * also confirms that Bouncy Castle reads the public encoding as the same point that the raw
 * little-endian X and Y halves give. The second test steps a generator through several cases: a
 * failure without a password, the need to initialize again after each generateKeyPair, a parameter
 * set of the wrong family, and a logout when the last session ends.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v512ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.exception.TokenWriteProtectedException;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;

class KeyPairGeneratorTest {

    @Test
    void tokenKeyPairsHavePublicKeysBouncyCastleReads() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        check(TokenFixture.keyPair(provider, "GOST3410-2001", new PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_B), "k2001"),
                "ECGOST3410", "GOST3410-2001", 32);
        // Asked for by OID string, the generator still names its keys GOST3410-2012-256.
        check(TokenFixture.keyPair(provider, "1.2.643.7.1.1.1.1", new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A), "k256"),
                "ECGOST3410-2012", "GOST3410-2012-256", 32);
        check(TokenFixture.keyPair(provider, "GOST3410-2012-512", new PKCS11KeyPairGeneratorParameterSpec(GostR341012v512ParamSet.TC26_C), "k512"),
                "ECGOST3410-2012", "GOST3410-2012-512", 64);
    }

    /**
     * size is the byte length of one coordinate: 32 for 2001 and 2012-256 keys, 64 for 2012-512
     * keys.
     */
    private static void check(KeyPair pair, String bcAlgorithm, String algorithm, int size) throws Exception {
        assertEquals(algorithm, pair.getPublic().getAlgorithm());
        assertEquals(algorithm, pair.getPrivate().getAlgorithm());
        // getEncoded returns null for the token private key.
        assertNull(pair.getPrivate().getEncoded());
        byte[] encoded = pair.getPublic().getEncoded();
        ECPublicKey read = (ECPublicKey) KeyFactory.getInstance(bcAlgorithm, new BouncyCastleProvider())
                .generatePublic(new X509EncodedKeySpec(encoded));
        // The key bits hold a DER OCTET STRING whose contents are X then Y, each size bytes,
        // little-endian.
        byte[] value = ASN1OctetString.getInstance(SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getOctets()).getOctets();
        assertEquals(2 * size, value.length);
        // Reversing each half makes it big-endian for BigInteger, and signum 1 keeps a high first
        // byte from reading as negative. For size 32, bytes 0 to 31 give X and bytes 32 to 63 give
        // Y.
        assertEquals(new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(value, 0, size))), read.getW().getAffineX());
        assertEquals(new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(value, size, 2 * size))), read.getW().getAffineY());
    }

    @Test
    void aTokenKeyPairNeedsThePasswordAndAnInitializeEachTime() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410-2012-256", provider);
        generator.initialize(new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A));
        TokenWriteProtectedException e = assertThrows(TokenWriteProtectedException.class, generator::generateKeyPair);
        assertTrue(e.getMessage().startsWith("Cannot create key pair without user password"));
        // After the failed attempt, generateKeyPair throws until initialize is called again.
        assertThrows(IllegalStateException.class, generator::generateKeyPair);
        // A 2012-256 generator refuses a 2001 parameter set.
        assertThrows(IllegalArgumentException.class,
                () -> generator.initialize(new PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A)));

        PKCS11KeyPairGeneratorParameterSpec spec = new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A);
        spec.setPassword(TokenFixture.PIN);
        generator.initialize(spec);
        ((PKCS11PrivateKey) generator.generateKeyPair().getPrivate()).dispose(); // the last session: the user is logged out
        // Each generateKeyPair needs its own initialize. With the password in the spec, this
        // second pair is made even after the logout above.
        generator.initialize(spec);
        generator.generateKeyPair();
    }
}
