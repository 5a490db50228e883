/*
 * Tests the provider's PKCS11 KeyStore over a token fixture, using shared helpers. certificate
 * builds a self-signed certificate signed on the token; loadedStore, keyPair and secretKey give a
 * loaded store and fresh token keys. Aliases come as plain names, "label[...]" and "id[hex]"; an
 * entry set under a plain name is listed as "label[name]" and found under both forms. The tests
 * cover storing, finding, listing and deleting entries, and check that entry kinds hold after
 * aliases() and for entries added later. They also check that keys from another provider are
 * refused and that a certificate wrapped in PKCS11X509CertificateSpec with true is not written as
 * a token object.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.provider.keyGenerator.PKCS11KeyGeneratorParameterSpec;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;
import ru.meldator.pkcs11.provider.keyStore.PKCS11X509CertificateSpec;

class KeyStoreTest {

    private final ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();

    /** A certificate of the key pair, signed on the token through this provider. */
    static X509Certificate certificate(ViPNetPKCS11Provider provider, KeyPair pair, String name) throws Exception {
        X500Name subject = new X500Name("CN=" + name);
        // Bouncy Castle's builder writes the to-be-signed bytes to getOutputStream and then calls
        // getSignature, so this signer buffers them and signs the whole buffer at once with the
        // token key.
        ContentSigner signer = new ContentSigner() {
            private final ByteArrayOutputStream data = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                // A fixed signature algorithm identifier, without parameters, written into the
                // certificate.
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.3.2"));
            }

            public OutputStream getOutputStream() {
                return data;
            }

            public byte[] getSignature() {
                try {
                    Signature signature = Signature.getInstance("GOST3411-2012-256withGOST3410-2012-256", provider);
                    signature.initSign(pair.getPrivate());
                    signature.update(data.toByteArray());
                    return signature.sign();
                } catch (Exception e) {
                    // getSignature cannot throw checked exceptions, so any failure is wrapped in
                    // an unchecked one.
                    throw new IllegalStateException(e);
                }
            }
        };
        // Subject and issuer are the same name, the serial is 1, and validity runs from now for
        // one day (86400000 ms).
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, pair.getPublic()).build(signer));
    }

    private KeyStore loadedStore() throws Exception {
        // Each call makes a new store instance, so checks on a reloaded store see only what
        // reached the token.
        KeyStore store = KeyStore.getInstance("PKCS11", provider);
        store.load(null, TokenFixture.PIN);
        return store;
    }

    private KeyPair keyPair(String id) throws Exception {
        return TokenFixture.keyPair(provider, "GOST3410-2012-256", new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A), id);
    }

    private SecretKey secretKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("GOST28147-89", provider);
        generator.init(new PKCS11KeyGeneratorParameterSpec(Gost28147ParamSet.CryptoPro_A));
        return generator.generateKey();
    }

    @Test
    void entriesAreStoredFoundListedAndDeleted() throws Exception {
        KeyStore store = loadedStore();
        KeyPair pair = keyPair("signer");
        X509Certificate certificate = certificate(provider, pair, "signer");
        // No password is given when storing, but getKey still checks one: a wrong PIN gives
        // UnrecoverableKeyException.
        store.setKeyEntry("signer", pair.getPrivate(), null, new Certificate[] {certificate});
        assertThrows(UnrecoverableKeyException.class, () -> store.getKey("signer", "00000000".toCharArray()));

        X509Certificate other = certificate(provider, keyPair("other"), "other");
        store.setCertificateEntry("label[trusted]", other);
        // A secret key set directly under an id-form alias with the hex id 0102.
        store.setKeyEntry("id[0102]", secretKey(), null, null);

        assertTrue(store.containsAlias("signer"));
        assertTrue(store.isCertificateEntry("label[trusted]"));
        PrivateKey key = (PrivateKey) store.getKey("signer", TokenFixture.PIN);
        assertTrue(key instanceof PKCS11PrivateKey);
        assertArrayEquals(certificate.getEncoded(), store.getCertificate("signer").getEncoded());
        assertArrayEquals(certificate.getEncoded(), store.getCertificateChain("signer")[0].getEncoded());
        assertTrue(store.getKey("id[0102]", TokenFixture.PIN) instanceof SecretKey);

        List<String> aliases = Collections.list(store.aliases());
        // aliases() lists the entry set as "signer" under its label form.
        assertTrue(aliases.contains("label[signer]"), aliases.toString());
        assertTrue(aliases.contains("label[trusted]"), aliases.toString());
        assertTrue(aliases.contains("id[0102]"), aliases.toString());
        // size counts the same entries that aliases() lists.
        assertEquals(aliases.size(), store.size());
        assertTrue(store.isKeyEntry("signer"));
        // getCertificateAlias reports the label form for the certificate entry.
        assertEquals("label[trusted]", store.getCertificateAlias(other));

        // Deletion reaches the token: a newly loaded store no longer has the key, while the
        // trusted certificate remains.
        store.deleteEntry("signer");
        assertFalse(store.containsAlias("signer"));
        KeyStore reloaded = loadedStore();
        assertNull(reloaded.getKey("signer", TokenFixture.PIN));
        assertTrue(reloaded.containsAlias("label[trusted]"));
    }

    @Test
    void aliasesAreFoundAndKeepTheirKindsAfterListing() throws Exception {
        KeyStore store = loadedStore();
        KeyPair pair = keyPair("listed");
        store.setKeyEntry("listed", pair.getPrivate(), null, new Certificate[] {certificate(provider, pair, "listed")});
        store.setCertificateEntry("trusted-ca", certificate(provider, keyPair("ca"), "ca"));
        store.setKeyEntry("secret", secretKey(), null, null);
        // Kinds are checked before and after aliases() and a containsAlias on each listed alias,
        // so listing must not change what any entry is.
        assertEntryKinds(store);
        List<String> aliases = Collections.list(store.aliases());
        assertTrue(aliases.contains("label[trusted-ca]"), aliases.toString());
        for (String alias : aliases) {
            assertTrue(store.containsAlias(alias), alias);
        }
        assertEntryKinds(store);

        // Entries added after listing must also be found, with the right kind, under their label
        // form.
        KeyPair later = keyPair("laterpair");
        store.setKeyEntry("laterpair", later.getPrivate(), null, new Certificate[] {certificate(provider, later, "laterpair")});
        assertTrue(store.isKeyEntry("label[laterpair]"), "private");
        store.setKeyEntry("later", secretKey(), null, null);
        assertTrue(store.containsAlias("label[later]"));
        assertTrue(store.isKeyEntry("label[later]"));
    }

    /**
     * A certificate entry is not a key entry, and a secret key counts as a key entry, not a
     * certificate entry.
     */
    private static void assertEntryKinds(KeyStore store) throws KeyStoreException {
        assertTrue(store.isCertificateEntry("label[trusted-ca]"));
        assertFalse(store.isKeyEntry("label[trusted-ca]"));
        assertTrue(store.isKeyEntry("label[listed]"));
        assertTrue(store.isKeyEntry("label[secret]"));
        assertFalse(store.isCertificateEntry("label[secret]"));
    }

    @Test
    void foreignKeysAreRefusedAndTemporaryCertificatesStayOffTheToken() throws Exception {
        KeyStore store = loadedStore();
        KeyPair pair = keyPair("temp");
        X509Certificate certificate = certificate(provider, pair, "temp");
        // An EC pair from the platform's default provider, not a token key.
        KeyPair foreign = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // setKeyEntry refuses it with KeyStoreException even though the chain holds a valid
        // certificate.
        assertThrows(KeyStoreException.class, () -> store.setKeyEntry("x", foreign.getPrivate(), null, new Certificate[] {certificate}));

        // The chain element is a PKCS11X509CertificateSpec with true, yet the store still returns
        // the certificate for temp.
        store.setKeyEntry("temp", pair.getPrivate(), null, new Certificate[] {new PKCS11X509CertificateSpec(certificate, true)});
        assertArrayEquals(certificate.getEncoded(), store.getCertificate("temp").getEncoded());
        // Searches the token for a certificate labelled temp with the inside-token flag set;
        // finding none shows the certificate was kept off the token.
        Session session = provider.getActiveToken().openSession(false);
        ru.meldator.pkcs11.api.objects.Certificate sought = new ru.meldator.pkcs11.api.objects.Certificate();
        sought.setLabel("temp");
        sought.setInsideToken(true);
        PKCS11ObjectIterator<ru.meldator.pkcs11.api.objects.Certificate> onToken = session.getObjectManager().find(sought);
        assertFalse(onToken.hasNext());
        onToken.close();
        session.close();
        // The private key itself is still stored and found under temp.
        Key key = store.getKey("temp", TokenFixture.PIN);
        assertTrue(key instanceof PKCS11PrivateKey);
    }
}
