/*
 * Tests "GOST3410-2001DH" key agreement: init with a private key and an 8-byte UKM passed as
 * IvParameterSpec, then one final doPhase with the peer's public key. Both sides must reach the
 * same 32-byte secret. They also produce interchangeable GOST 28147 keys requested by name or OID,
 * and match BouncyCastle for an imported private key. Bad UKMs and a missing init are refused.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;

class KeyAgreementTest {

    /**
     * The UKM is fixed and nonzero, since the provider refuses an all-zero UKM or any length other
     * than 8.
     */
    private static final byte[] UKM = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * A fresh provider per test instance keeps the key ids "a" and "b" from clashing across tests.
     */
    private final ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();

    /**
     * Two-party agreement ends in one phase, so doPhase is marked last and the caller only calls
     * generateSecret.
     */
    private KeyAgreement agreement(PrivateKey own, PublicKey peer) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("GOST3410-2001DH", provider);
        agreement.init(own, new IvParameterSpec(UKM));
        agreement.doPhase(peer, true);
        return agreement;
    }

    @Test
    void bothSidesDeriveTheSameSecretAsBouncyCastle() throws Exception {
        // Both pairs use the CryptoPro_XchA set, so they share the curve that agreement needs.
        KeyPair a = TokenFixture.keyPair(provider, "GOST3410-2001", new PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_XchA), "a");
        KeyPair b = TokenFixture.keyPair(provider, "GOST3410-2001", new PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_XchA), "b");
        byte[] secret = agreement(a.getPrivate(), b.getPublic()).generateSecret();
        assertEquals(32, secret.length);
        assertArrayEquals(secret, agreement(b.getPrivate(), a.getPublic()).generateSecret());

        SecretKey keyA = agreement(a.getPrivate(), b.getPublic()).generateSecret("GOST28147-89");
        // One side asks by name and the other by OID string, yet both keys must decrypt each
        // other's output, so the provider maps both to the same algorithm.
        SecretKey keyB = agreement(b.getPrivate(), a.getPublic()).generateSecret("1.2.643.2.2.21");
        Gost28147CipherParameterSpec spec = new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, new byte[8]);
        Cipher cipher = Cipher.getInstance("GOST28147-89/CFB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, keyA, spec);
        // Encrypting under keyA and decrypting under keyB round-trips only if the two derived keys
        // are equal.
        byte[] encrypted = cipher.doFinal(UKM);
        cipher.init(Cipher.DECRYPT_MODE, keyB, spec);
        assertArrayEquals(UKM, cipher.doFinal(encrypted));

        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", bc);
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-XchA"));
        KeyPair c = generator.generateKeyPair();
        // Pair c comes from BouncyCastle on the same named set, and its private key enters the
        // provider through the provider's "PKCS11" KeyFactory from its PKCS#8 encoding.
        PrivateKey imported = KeyFactory.getInstance("PKCS11", provider).generatePrivate(new PKCS8EncodedKeySpec(c.getPrivate().getEncoded()));
        KeyAgreement expected = KeyAgreement.getInstance("ECGOST3410", bc);
        expected.init(c.getPrivate(), new UserKeyingMaterialSpec(UKM));
        // BouncyCastle gets b's public key re-parsed from its X.509 encoding and the same UKM
        // through UserKeyingMaterialSpec.
        expected.doPhase(KeyFactory.getInstance("ECGOST3410", bc).generatePublic(new X509EncodedKeySpec(b.getPublic().getEncoded())), true);
        // Both sides combine c's private key with b's public key, so their secrets must be equal.
        assertArrayEquals(expected.generateSecret(), agreement(imported, b.getPublic()).generateSecret());
    }

    @Test
    void badUkmsAndAMissingInitAreRefused() throws Exception {
        KeyPair a = TokenFixture.keyPair(provider, "GOST3410-2001", new PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A), "a");
        KeyAgreement agreement = KeyAgreement.getInstance("GOST3410-2001DH", provider);
        // doPhase before init throws IllegalStateException, as the JCA KeyAgreement class does for
        // an uninitialized object.
        assertThrows(IllegalStateException.class, () -> agreement.doPhase(a.getPublic(), true));
        InvalidAlgorithmParameterException e = assertThrows(InvalidAlgorithmParameterException.class,
                () -> agreement.init(a.getPrivate(), new IvParameterSpec(new byte[8])));
        assertEquals("IV is zero", e.getMessage());
        // A 4-byte UKM is refused, because the length must be exactly 8.
        e = assertThrows(InvalidAlgorithmParameterException.class, () -> agreement.init(a.getPrivate(), new IvParameterSpec(new byte[4])));
        assertEquals("IV length is not 8 bytes", e.getMessage());
    }
}
