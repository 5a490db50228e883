/*
 * Tests what the provider's own key objects offer beyond the JCA interfaces. A token private key
 * finds its public key, gives a digest matching its parameter set, and stores certificates that a
 * newly loaded PKCS11 KeyStore then finds. A secret key is derived for another parameter set,
 * cloned, and stored under an id and label; the derived and stored copies must interoperate in CFB
 * encryption. The last test builds a key object directly in a session to check that derivation
 * keeps the flags of its source.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.provider.keyGenerator.PKCS11KeyGeneratorParameterSpec;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;

class KeyObjectsTest {

    private final ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();

    @Test
    void privateKeyFindsItsPublicKeyHashesAndStoresItsCertificate() throws Exception {
        KeyPair pair = TokenFixture.keyPair(provider, "GOST3410-2012-256",
                new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A), "k19");
        PKCS11PrivateKey key = (PKCS11PrivateKey) pair.getPrivate();
        // The checks below compare this key with pair's public key, which it must equal, and with
        // another pair's, which it must not.
        PKCS11PublicKey publicKey = key.getPublicKey();
        KeyPair other = TokenFixture.keyPair(provider, "GOST3410-2012-256",
                new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A), "other");
        assertNotEquals(other.getPublic(), publicKey); // neither encoded yet
        assertEquals(pair.getPublic(), publicKey); // one encoded
        // Equal keys must share a hash code, and their encodings must agree byte for byte.
        assertEquals(pair.getPublic().hashCode(), publicKey.hashCode());
        assertArrayEquals(pair.getPublic().getEncoded(), publicKey.getEncoded());

        // The digest comes from the given provider, and its algorithm follows the key: 2012-256
        // for this TC26_A pair.
        MessageDigest digest = key.getMessageDigest(provider);
        assertSame(provider, digest.getProvider());
        assertEquals("GOST3411-2012-256", digest.getAlgorithm());
        byte[] data = "data".getBytes(StandardCharsets.US_ASCII);
        // Hashing the same bytes with a digest obtained directly shows the returned digest
        // computes the same value.
        assertArrayEquals(MessageDigest.getInstance("GOST3411-2012-256", provider).digest(data), digest.digest(data));

        // certificate is the static helper in KeyStoreTest that signs on the token with the pair's
        // private key.
        X509Certificate certificate = KeyStoreTest.certificate(provider, pair, "k19");
        key.store(certificate);
        key.store(certificate); // replaces the first
        KeyStore store = KeyStore.getInstance("PKCS11", provider);
        store.load(null, TokenFixture.PIN);
        // The alias is "id[" plus the hex of the id bytes plus "]"; a newly loaded store finds the
        // certificate under the name "k19" that was passed to keyPair.
        assertArrayEquals(certificate.getEncoded(), store.getCertificate("id[" + Hex.encode("k19".getBytes(StandardCharsets.US_ASCII)) + "]").getEncoded());
    }

    @Test
    void secretKeyIsStoredOnTheTokenAndDerivedForAParameterSet() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("GOST28147-89", provider);
        generator.init(new PKCS11KeyGeneratorParameterSpec(Gost28147ParamSet.CryptoPro_A));
        PKCS11SecretKey key = (PKCS11SecretKey) generator.generateKey();

        // derive gives a key for the CryptoPro_D parameter set with the same key bytes; only the
        // parameter set changes.
        PKCS11SecretKey derived = key.derive(Gost28147ParamSet.CryptoPro_D);
        assertArrayEquals(key.getEncoded(), derived.getEncoded());
        assertArrayEquals(key.getEncoded(), key.clone().getEncoded());
        assertEquals("GOST28147-89", derived.getAlgorithm());

        // The key is stored on the token with id "sk" and label "secret", and the store then finds
        // it under the label-form alias.
        key.store("sk".getBytes(StandardCharsets.US_ASCII), "secret");
        KeyStore store = KeyStore.getInstance("PKCS11", provider);
        store.load(null, TokenFixture.PIN);
        PKCS11SecretKey stored = (PKCS11SecretKey) store.getKey("label[secret]", TokenFixture.PIN);
        assertArrayEquals(key.getEncoded(), stored.getEncoded());
        assertArrayEquals("sk".getBytes(StandardCharsets.US_ASCII), stored.getId());

        // An 8-byte zero IV with the CryptoPro_D set. Encrypting with the derived key and
        // decrypting with the stored one must round-trip 20 bytes, a length that is not a multiple
        // of the 8-byte block, which CFB with NoPadding allows.
        Gost28147CipherParameterSpec spec = new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_D, new byte[8]);
        Cipher cipher = Cipher.getInstance("GOST28147-89/CFB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, derived, spec);
        byte[] encrypted = cipher.doFinal(new byte[20]);
        cipher.init(Cipher.DECRYPT_MODE, stored, spec);
        assertTrue(java.util.Arrays.equals(new byte[20], cipher.doFinal(encrypted)));
    }

    @Test
    void aDerivedKeyKeepsTheFlagsOfItsSource() {
        Session session = provider.getActiveToken().openSession(true);
        ru.meldator.pkcs11.api.objects.SecretKey data = new ru.meldator.pkcs11.api.objects.SecretKey();
        data.setKeyType(KeyType.GOST28147);
        data.setValue(new byte[32]);
        data.setEncryptFlag(true);
        data.setDecryptFlag(false);
        // The key object is created through the session's object manager rather than a
        // KeyGenerator, with encrypt set and decrypt cleared.
        PKCS11SecretKey encryptOnly = new PKCS11SecretKey(session, session.getObjectManager().create(data));
        ru.meldator.pkcs11.api.objects.SecretKey decrypting = new ru.meldator.pkcs11.api.objects.SecretKey();
        decrypting.setDecryptFlag(true);
        // Counts objects with decrypt set before deriving; an unchanged count afterwards means
        // derive did not produce a key with the decrypt flag its source lacks.
        int keys = TokenFixture.objects(provider, decrypting);
        encryptOnly.derive(Gost28147ParamSet.CryptoPro_B);
        assertEquals(keys, TokenFixture.objects(provider, decrypting));
    }
}
