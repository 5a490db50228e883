/*
 * Checks the provider's signatures on three GOST curves. check signs MESSAGE with a token key pair
 * and requires the signature to verify. It requires verification to fail after one bit of the
 * message or of the signature is flipped. It also requires the NONEwith service over a caller-made
 * hash to agree with the full algorithm. Finally it checks interoperability with BouncyCastle in
 * both directions, including BouncyCastle keys imported through the provider's PKCS11 KeyFactory.
 * Other tests check that a Signature object serves the next message after sign or verify, and that
 * BouncyCastle key objects are refused without import.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v512ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;

class SignatureTest {

    /**
     * Shared static buffer that stays all zeros until signaturesVerifyHereAndWithBouncyCastle
     * fills it with i*13 at its start.
     */
    private static final byte[] MESSAGE = new byte[3000];

    private final ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
    private final BouncyCastleProvider bc = new BouncyCastleProvider();

    /**
     * One byte and then the rest exercises both update overloads; data must not be empty.
     */
    private byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm, provider);
        signature.initSign(key);
        signature.update(data[0]);
        signature.update(data, 1, data.length - 1);
        return signature.sign();
    }

    private boolean verify(String algorithm, PublicKey key, byte[] data, byte[] signed) throws Exception {
        Signature signature = Signature.getInstance(algorithm, provider);
        signature.initVerify(key);
        signature.update(data);
        return signature.verify(signed);
    }

    /**
     * hash names the provider's digest for the algorithm's hash; bcAlgorithm and bcCurve are
     * BouncyCastle's names for the same scheme and curve.
     */
    private void check(String algorithm, String hash, String bcAlgorithm, String bcCurve, KeyPair pair) throws Exception {
        byte[] signed = sign(algorithm, pair.getPrivate(), MESSAGE);
        assertTrue(verify(algorithm, pair.getPublic(), MESSAGE, signed), algorithm);
        byte[] changed = MESSAGE.clone();
        // Flipping the low bit of message byte 7, and below of signature byte 3, must each make
        // verification fail.
        changed[7] ^= 1;
        assertFalse(verify(algorithm, pair.getPublic(), changed, signed), algorithm);
        byte[] changedSignature = signed.clone();
        changedSignature[3] ^= 1;
        assertFalse(verify(algorithm, pair.getPublic(), MESSAGE, changedSignature), algorithm);

        // the NONEwith service signs the hash the caller made with the same result
        String none = "NONEwith" + algorithm.substring(algorithm.indexOf("with") + 4);
        // Example of the name derivation above: "GOST3411-2012-256withGOST3410-2012-256" has
        // "with" at index 17, so none is "NONEwithGOST3410-2012-256". Signing the provider's
        // digest with it must verify under the full algorithm, and the reverse must hold as well.
        byte[] digest = MessageDigest.getInstance(hash, provider).digest(MESSAGE);
        assertTrue(verify(algorithm, pair.getPublic(), MESSAGE, sign(none, pair.getPrivate(), digest)), none);
        assertTrue(verify(none, pair.getPublic(), digest, signed), none);

        // BouncyCastle names 2001 keys ECGOST3410 and 2012 keys ECGOST3410-2012; only the 2001
        // name starts with "GOST3411WITH", since the 2012 names have a hyphen after GOST3411.
        String keyAlgorithm = bcAlgorithm.startsWith("GOST3411WITH") ? "ECGOST3410" : "ECGOST3410-2012";
        // The public key passes to BouncyCastle through its X.509 encoding.
        PublicKey bcPublic = KeyFactory.getInstance(keyAlgorithm, bc).generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        Signature bcSignature = Signature.getInstance(bcAlgorithm, bc);
        bcSignature.initVerify(bcPublic);
        bcSignature.update(MESSAGE);
        assertTrue(bcSignature.verify(signed), bcAlgorithm);

        // The reverse direction uses a fresh BouncyCastle key pair on the named curve.
        KeyPairGenerator bcGenerator = KeyPairGenerator.getInstance(keyAlgorithm, bc);
        bcGenerator.initialize(new ECGenParameterSpec(bcCurve));
        KeyPair bcPair = bcGenerator.generateKeyPair();
        bcSignature.initSign(bcPair.getPrivate());
        bcSignature.update(MESSAGE);
        byte[] bcSigned = bcSignature.sign();
        // The provider's PKCS11 KeyFactory imports BouncyCastle's public key from X.509 and its
        // private key from PKCS#8.
        KeyFactory factory = KeyFactory.getInstance("PKCS11", provider);
        assertTrue(verify(algorithm, factory.generatePublic(new X509EncodedKeySpec(bcPair.getPublic().getEncoded())), MESSAGE, bcSigned));
        PrivateKey imported = factory.generatePrivate(new PKCS8EncodedKeySpec(bcPair.getPrivate().getEncoded()));
        // BouncyCastle's own public key must accept a signature made with the imported private
        // key, so the import kept the private scalar.
        bcSignature.initVerify(bcPair.getPublic());
        bcSignature.update(MESSAGE);
        assertTrue(bcSignature.verify(sign(algorithm, imported, MESSAGE)), "imported " + algorithm);
    }

    @Test
    void signaturesVerifyHereAndWithBouncyCastle() throws Exception {
        for (int i = 0; i < MESSAGE.length; i++) {
            MESSAGE[i] = (byte) (i * 13);
        }
        // Each call pairs the provider's algorithm and hash names with BouncyCastle's names and a
        // token key pair on the matching parameter set.
        check("GOST3411-94withGOST3410-2001", "GOST3411-94", "GOST3411WITHECGOST3410", "GostR3410-2001-CryptoPro-A",
                TokenFixture.keyPair(provider, "GOST3410-2001", new PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A), "s2001"));
        check("GOST3411-2012-256withGOST3410-2012-256", "GOST3411-2012-256", "GOST3411-2012-256WITHECGOST3410-2012-256",
                "Tc26-Gost-3410-12-256-paramSetA",
                TokenFixture.keyPair(provider, "GOST3410-2012-256", new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A), "s256"));
        check("GOST3411-2012-512withGOST3410-2012-512", "GOST3411-2012-512", "GOST3411-2012-512WITHECGOST3410-2012-512",
                "Tc26-Gost-3410-12-512-paramSetA",
                TokenFixture.keyPair(provider, "GOST3410-2012-512", new PKCS11KeyPairGeneratorParameterSpec(GostR341012v512ParamSet.TC26_A), "s512"));
    }

    private KeyPair pair256(String id) throws Exception {
        return TokenFixture.keyPair(provider, "GOST3410-2012-256", new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A), id);
    }

    private boolean bcVerify(String bcAlgorithm, String keyAlgorithm, PublicKey key, byte[] data, byte[] signed) throws Exception {
        Signature signature = Signature.getInstance(bcAlgorithm, bc);
        signature.initVerify(KeyFactory.getInstance(keyAlgorithm, bc).generatePublic(new X509EncodedKeySpec(key.getEncoded())));
        signature.update(data);
        return signature.verify(signed);
    }

    private void checkNextMessage(String algorithm, String bcAlgorithm, String keyAlgorithm, KeyPair pair, byte[] first, byte[] second)
            throws Exception {
        Signature signature = Signature.getInstance(algorithm, provider);
        signature.initSign(pair.getPrivate());
        signature.update(first);
        // The discarded first signature must leave the object ready to sign the next message
        // alone.
        signature.sign();
        signature.update(second);
        byte[] signed = signature.sign();
        signature.initVerify(pair.getPublic());
        signature.update(first);
        // Verifying "first" alone fails, and that verify call also resets, so the update that
        // follows covers only second.
        assertFalse(signature.verify(signed), algorithm);
        signature.update(second);
        assertTrue(signature.verify(signed), algorithm);
        // BouncyCastle always verifies against the text "second message"; in the NONEwith case
        // second is that text's hash, so the hash's signature must equal the full signature.
        assertTrue(bcVerify(bcAlgorithm, keyAlgorithm, pair.getPublic(), "second message".getBytes("ASCII"), signed), algorithm);
    }

    @Test
    void signAndVerifyServeTheNextMessage() throws Exception {
        byte[] first = "first".getBytes("ASCII");
        byte[] second = "second message".getBytes("ASCII");
        checkNextMessage("GOST3411-94withGOST3410-2001", "GOST3411WITHECGOST3410", "ECGOST3410",
                TokenFixture.keyPair(provider, "GOST3410-2001", new PKCS11KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A), "n2001"),
                first, second);
        checkNextMessage("GOST3411-2012-256withGOST3410-2012-256", "GOST3411-2012-256WITHECGOST3410-2012-256", "ECGOST3410-2012",
                pair256("n256"), first, second);
    }

    @Test
    void noneWithSignsEachHashAlone() throws Exception {
        // The hashes come from BouncyCastle, so NONEwith must sign a hash made outside the
        // provider.
        MessageDigest digest = MessageDigest.getInstance("GOST3411-2012-256", bc);
        checkNextMessage("NONEwithGOST3410-2012-256", "GOST3411-2012-256WITHECGOST3410-2012-256", "ECGOST3410-2012", pair256("h256"),
                digest.digest("first".getBytes("ASCII")), digest.digest("second message".getBytes("ASCII")));
    }

    @Test
    void foreignKeysAreRefused() throws Exception {
        KeyPairGenerator bcGenerator = KeyPairGenerator.getInstance("ECGOST3410-2012", bc);
        bcGenerator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair bcPair = bcGenerator.generateKeyPair();
        Signature signature = Signature.getInstance("GOST3411-2012-256withGOST3410-2012-256", provider);
        // Unlike the imports in check, BouncyCastle key objects passed directly fail with
        // InvalidKeyException both for signing and for verifying.
        assertThrows(InvalidKeyException.class, () -> signature.initSign(bcPair.getPrivate()));
        assertThrows(InvalidKeyException.class, () -> signature.initVerify(bcPair.getPublic()));
    }
}
