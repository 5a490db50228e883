/*
 * Tests the provider's Cipher services for GOST 28147-89, Magma and Kuznyechik against
 * BouncyCastle or fixed expected outputs. Keys come from the token through the provider's
 * KeyGenerator (gostKey) or from raw hex through its SecretKeyFactory (key). run picks the init
 * overload and finishes in one doFinal, while gost28147 builds either the provider's cipher or
 * BouncyCastle's on the same key bytes. Beyond the answers themselves, the tests cover multi-part
 * input, padding, reuse after doFinal, release of derived keys on re-init, returned parameters and
 * refused IVs and keys.
 */
package ru.meldator.pkcs11.provider;

import static org.bouncycastle.util.encoders.Hex.decode;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.GOST3412_2015Engine;
import org.bouncycastle.crypto.modes.G3413CTRBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.spec.GOST28147ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3412.Gost3412CipherParameterSpec;
import ru.meldator.crypto.gost3412.Gost3412ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.provider.keyGenerator.PKCS11KeyGeneratorParameterSpec;

class CipherTest {

    /**
     * The hex key is shared by key() and bouncyCastleKuznyechikCtr, so the provider and
     * BouncyCastle encrypt with identical key bytes.
     */
    private static final String KUZNYECHIK_KEY = "8899aabbccddeeff0011223344556677fedcba98765432100123456789abcdef";
    /**
     * Its 32 bytes are four 8-byte blocks or two 16-byte blocks, so DATA fits NoPadding ECB for
     * every cipher tested.
     */
    private static final byte[] DATA = decode("92def06b3c130a59db54c704f8189d204a98fb2e67a8024c8912409b17b57e41");

    /**
     * JUnit creates a new test instance per test, so each test gets a fresh provider and token.
     */
    private final ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();

    private SecretKey gostKey() throws Exception {
        // The tests rely on getEncoded of this generated token key returning raw bytes, which they
        // wrap for BouncyCastle.
        KeyGenerator generator = KeyGenerator.getInstance("GOST28147-89", provider);
        generator.init(new PKCS11KeyGeneratorParameterSpec(Gost28147ParamSet.CryptoPro_A));
        return generator.generateKey();
    }

    private SecretKey key(String algorithm, String hex) throws Exception {
        // Importing raw bytes through the provider's SecretKeyFactory turns them into a key the
        // provider's Cipher accepts.
        return SecretKeyFactory.getInstance(algorithm, provider).generateSecret(new SecretKeySpec(decode(hex), algorithm));
    }

    private byte[] run(String transformation, int mode, SecretKey key, Object spec, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, provider);
        // Parameters from getParameters need the AlgorithmParameters overload; anything else, null
        // included, goes to the spec overload.
        if (spec instanceof AlgorithmParameters) {
            cipher.init(mode, key, (AlgorithmParameters) spec);
        } else {
            cipher.init(mode, key, (java.security.spec.AlgorithmParameterSpec) spec);
        }
        return cipher.doFinal(input);
    }

    @Test
    void gost28147EcbAndCfbEqualBouncyCastle() throws Exception {
        SecretKey key = gostKey();
        BouncyCastleProvider bc = new BouncyCastleProvider();
        // The same key bytes under the BouncyCastle name give the reference cipher an equal key.
        SecretKeySpec raw = new SecretKeySpec(key.getEncoded(), "GOST28147");
        byte[] iv = decode("0102030405060708");

        // CryptoPro_A on the provider side is paired with BouncyCastle's "E-A" S-box name
        // throughout these tests.
        byte[] ecb = run("GOST28147-89/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, null), DATA);
        Cipher expected = Cipher.getInstance("GOST28147/ECB/NoPadding", bc);
        expected.init(Cipher.ENCRYPT_MODE, raw, new GOST28147ParameterSpec("E-A"));
        assertArrayEquals(expected.doFinal(DATA), ecb);
        assertArrayEquals(DATA, run("GOST28147-89/ECB/NoPadding", Cipher.DECRYPT_MODE, key,
                new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, null), ecb));

        // 13 bytes is not a multiple of the 8-byte block, so PKCS5 padding adds 3 bytes and yields
        // 16.
        byte[] part = java.util.Arrays.copyOf(DATA, 13);
        // CryptoPro_B is paired with BouncyCastle's "E-B".
        byte[] padded = run("GOST28147-89/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_B, null), part);
        expected = Cipher.getInstance("GOST28147/ECB/PKCS5Padding", bc);
        expected.init(Cipher.ENCRYPT_MODE, raw, new GOST28147ParameterSpec("E-B"));
        assertArrayEquals(expected.doFinal(part), padded);
        assertArrayEquals(part, run("GOST28147-89/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key,
                new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_B, null), padded));

        // CFB with NoPadding accepts the 13 bytes without padding, and its output is also 13
        // bytes.
        byte[] cfb = run("GOST28147-89/CFB/NoPadding", Cipher.ENCRYPT_MODE, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, iv), part);
        expected = Cipher.getInstance("GOST28147/CFB/NoPadding", bc);
        expected.init(Cipher.ENCRYPT_MODE, raw, new GOST28147ParameterSpec("E-A", iv));
        assertArrayEquals(expected.doFinal(part), cfb);
        // The bare "GOST28147-89" transformation must decrypt the CFB output, so its default mode
        // and padding act as CFB/NoPadding here.
        assertArrayEquals(part, run("GOST28147-89", Cipher.DECRYPT_MODE, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, iv), cfb));
    }

    @Test
    void magmaAndKuznyechikGiveTheStandardsAnswers() throws Exception {
        SecretKey magma = key("GOST3412-2015-MAGMA", "ffe75414a6ee41c29bc7f2e4f1a82e8b0e22f59a4639330a75cbc2632b311b7b");
        assertArrayEquals(decode("4ee901e5c2d8ca3d"), run("GOST3412-2015-MAGMA/ECB/NoPadding", Cipher.ENCRYPT_MODE, magma,
                new Gost3412CipherParameterSpec(Gost3412ParamSet.MAGMA, null), decode("fedcba9876543210")));
        byte[] magmaCtr = decode("4e98110c97b7b93c3e250d93d6e85d69136d868807b2dbef568eb680ab52a12d");
        // Magma CTR takes a 4-byte IV, half its 8-byte block.
        Gost3412CipherParameterSpec magmaIv = new Gost3412CipherParameterSpec(Gost3412ParamSet.MAGMA, decode("12345678"));
        assertArrayEquals(magmaCtr, run("GOST3412-2015-MAGMA/CTR/NoPadding", Cipher.ENCRYPT_MODE, magma, magmaIv, DATA));
        assertArrayEquals(DATA, run("GOST3412-2015-MAGMA/CTR-ACPKM/NoPadding", Cipher.DECRYPT_MODE, magma, magmaIv, magmaCtr));

        SecretKey kuznyechik = key("GOST3412-2015-KUZNYECHIK", KUZNYECHIK_KEY);
        byte[] block = decode("1122334455667700ffeeddccbbaa9988");
        Gost3412CipherParameterSpec noIv = new Gost3412CipherParameterSpec(Gost3412ParamSet.KUZNYECHIK, null);
        byte[] ecb = run("GOST3412-2015-KUZNYECHIK/ECB/NoPadding", Cipher.ENCRYPT_MODE, kuznyechik, noIv, block);
        assertArrayEquals(decode("7f679d90bebc24305a468d42b9d4edcd"), ecb);
        assertArrayEquals(block, run("GOST3412-2015-KUZNYECHIK/ECB/NoPadding", Cipher.DECRYPT_MODE, kuznyechik, noIv, ecb));
        // A full 16-byte block under PKCS5Padding gains a whole padding block: 16 + 16 = 32.
        assertEquals(32, run("GOST3412-2015-KUZNYECHIK/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, kuznyechik, noIv, block).length);

        // The 8-byte IV is half the 16-byte Kuznyechik block, as CTR here takes it.
        byte[] iv = decode("1234567890abcef0");
        byte[] ctr = bouncyCastleKuznyechikCtr(iv);
        Gost3412CipherParameterSpec withIv = new Gost3412CipherParameterSpec(Gost3412ParamSet.KUZNYECHIK, iv);
        assertArrayEquals(ctr, run("GOST3412-2015-KUZNYECHIK/CTR/NoPadding", Cipher.ENCRYPT_MODE, kuznyechik, withIv, DATA));
        assertArrayEquals(DATA, run("GOST3412-2015-KUZNYECHIK/CTR-ACPKM/NoPadding", Cipher.DECRYPT_MODE, kuznyechik, withIv, ctr));
    }

    /**
     * Builds the expected CTR output with BouncyCastle's lightweight API on the same key and IV.
     * CTR needs no final block, so processBytes covers all 32 bytes.
     */
    private static byte[] bouncyCastleKuznyechikCtr(byte[] iv) {
        G3413CTRBlockCipher expected = new G3413CTRBlockCipher(new GOST3412_2015Engine());
        expected.init(true, new ParametersWithIV(new KeyParameter(decode(KUZNYECHIK_KEY)), iv));
        byte[] ctr = new byte[DATA.length];
        expected.processBytes(DATA, 0, DATA.length, ctr, 0);
        return ctr;
    }

    /**
     * With bcSBox null the provider's cipher is keyed with paramSet; otherwise BouncyCastle's
     * cipher gets the key's raw bytes and the named S-box, and paramSet is ignored.
     */
    private Cipher gost28147(String transformation, int mode, SecretKey key, String bcSBox, Gost28147ParamSet paramSet) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, bcSBox == null ? provider : new BouncyCastleProvider());
        if (bcSBox == null) {
            cipher.init(mode, key, new Gost28147CipherParameterSpec(paramSet, null));
        } else {
            cipher.init(mode, new SecretKeySpec(key.getEncoded(), "GOST28147"), new GOST28147ParameterSpec(bcSBox));
        }
        return cipher;
    }

    @Test
    void doFinalLeavesTheCipherReadyForTheNextMessage() throws Exception {
        SecretKey key = gostKey();
        byte[] part = java.util.Arrays.copyOf(DATA, 13);
        Cipher cipher = gost28147("GOST28147-89/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, Gost28147ParamSet.CryptoPro_A);
        // This 32-byte message is discarded. The two doFinal calls below must each match a fresh
        // cipher, proving doFinal clears buffered and padding state.
        cipher.doFinal(DATA);
        byte[] expected = gost28147("GOST28147/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, "E-A", null).doFinal(part);
        assertArrayEquals(expected, cipher.doFinal(part));
        assertArrayEquals(expected, cipher.doFinal(part));

        byte[] iv = decode("1234567890abcef0");
        Cipher ctr = Cipher.getInstance("GOST3412-2015-KUZNYECHIK/CTR/NoPadding", provider);
        ctr.init(Cipher.ENCRYPT_MODE, key("GOST3412-2015-KUZNYECHIK", KUZNYECHIK_KEY), new Gost3412CipherParameterSpec(Gost3412ParamSet.KUZNYECHIK, iv));
        // CTR must restart from the IV after doFinal, so both calls give the same output.
        assertArrayEquals(bouncyCastleKuznyechikCtr(iv), ctr.doFinal(DATA));
        assertArrayEquals(bouncyCastleKuznyechikCtr(iv), ctr.doFinal(DATA));
    }

    @Test
    void anotherInitReleasesTheKeyDerivedAtTheLastOne() throws Exception {
        SecretKey key = gostKey();
        Gost28147CipherParameterSpec spec = new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, new byte[8]);
        Cipher cipher = Cipher.getInstance("GOST28147-89/CFB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        byte[] encrypted = cipher.doFinal(DATA);
        // The number of secret-key objects on the token is counted after the first init. Each
        // later init must release the key derived at the one before, or the count would grow.
        int keys = TokenFixture.objects(provider, new ru.meldator.pkcs11.api.objects.SecretKey());
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        assertArrayEquals(encrypted, cipher.doFinal(DATA));
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(DATA, cipher.doFinal(encrypted));
        assertEquals(keys, TokenFixture.objects(provider, new ru.meldator.pkcs11.api.objects.SecretKey()));
    }

    @Test
    void ecbInUnalignedPartsEqualsOneShot() throws Exception {
        SecretKey key = gostKey();
        Cipher cipher = gost28147("GOST28147-89/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, Gost28147ParamSet.CryptoPro_A);
        // update(13 bytes) can emit only whole blocks, 8 bytes, keeping 5 buffered. Then doFinal
        // adds 19 for 5 + 19 = 24, three blocks, so the result totals 32.
        byte[] first = cipher.update(DATA, 0, 13);
        byte[] parts = org.bouncycastle.util.Arrays.concatenate(first, cipher.doFinal(DATA, 13, 19));
        assertArrayEquals(gost28147("GOST28147/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, "E-A", null).doFinal(DATA), parts);
        assertArrayEquals(parts, run("GOST28147-89/ECB/NoPadding", Cipher.ENCRYPT_MODE, key,
                new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, null), DATA));
    }

    @Test
    void paddedDecryptionInPartsKeepsTheLastBlock() throws Exception {
        SecretKey key = gostKey();
        // 21 bytes pad to 24, three blocks.
        byte[] part = java.util.Arrays.copyOf(DATA, 21);
        byte[] encrypted = gost28147("GOST28147/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, "E-B", null).doFinal(part);
        Cipher cipher = gost28147("GOST28147-89/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key, null, Gost28147ParamSet.CryptoPro_B);
        // A padded decrypt must keep the last block from update until doFinal, since only doFinal
        // can strip its padding.
        byte[] first = cipher.update(encrypted);
        assertArrayEquals(part, org.bouncycastle.util.Arrays.concatenate(first, cipher.doFinal()));
        // The 40-byte buffer is larger than the 21-byte plaintext, so the loop ends at end of
        // stream (-1) and never on a zero-length request.
        byte[] streamed = new byte[40];
        int read = 0;
        // The cipher reused after doFinal now goes through CipherInputStream, which calls update
        // and then doFinal at end of stream.
        try (javax.crypto.CipherInputStream in = new javax.crypto.CipherInputStream(new java.io.ByteArrayInputStream(encrypted), cipher)) {
            for (int n; (n = in.read(streamed, read, streamed.length - read)) > 0; read += n) {
            }
        }
        assertArrayEquals(part, java.util.Arrays.copyOf(streamed, read));
    }

    @Test
    void doFinalWithNoInputFinishes() throws Exception {
        SecretKey key = key("GOST3412-2015-KUZNYECHIK", KUZNYECHIK_KEY);
        Cipher cipher = Cipher.getInstance("GOST3412-2015-KUZNYECHIK/CTR/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key, new Gost3412CipherParameterSpec(Gost3412ParamSet.KUZNYECHIK, decode("1234567890abcef0")));
        // An empty doFinal in CTR returns an empty array rather than failing.
        assertEquals(0, cipher.doFinal(new byte[0]).length);

        SecretKey gost = gostKey();
        Cipher padded = gost28147("GOST28147-89/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, gost, null, Gost28147ParamSet.CryptoPro_A);
        // doFinal with no input must still pad and emit the buffered tail, so the update and
        // doFinal outputs total 24 bytes, as one BouncyCastle call gives.
        byte[] parts = org.bouncycastle.util.Arrays.concatenate(padded.update(DATA, 0, 21), padded.doFinal());
        assertArrayEquals(gost28147("GOST28147/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, gost, "E-A", null).doFinal(DATA, 0, 21), parts);
    }

    @Test
    void parametersComeBackAndInitializeTheOtherSide() throws Exception {
        SecretKey key = gostKey();
        Cipher cipher = Cipher.getInstance("GOST28147-89/CFB/NoPadding", provider);
        // CryptoPro_C with an explicit IV must both come back from getParameters for the
        // decrypting side.
        cipher.init(Cipher.ENCRYPT_MODE, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_C, decode("1112131415161718")));
        byte[] encrypted = cipher.doFinal(DATA);
        AlgorithmParameters parameters = cipher.getParameters();
        assertEquals(Gost28147ParamSet.CryptoPro_C, parameters.getParameterSpec(Gost28147CipherParameterSpec.class).getParamSet());
        // Passing AlgorithmParameters sends run through its first init branch.
        assertArrayEquals(DATA, run("GOST28147-89/CFB/NoPadding", Cipher.DECRYPT_MODE, key, parameters, encrypted));
    }

    @Test
    void wrongIvsAndForeignKeysAreRefused() throws Exception {
        SecretKey key = gostKey();
        Cipher ecb = Cipher.getInstance("GOST28147-89/ECB/NoPadding", provider);
        // ECB takes no IV, so even a valid-length 8-byte IV is refused with this exact message.
        InvalidAlgorithmParameterException e = assertThrows(InvalidAlgorithmParameterException.class, () -> ecb.init(Cipher.ENCRYPT_MODE,
                key, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, new byte[8])));
        assertEquals("IV should be null", e.getMessage());
        Cipher cfb = Cipher.getInstance("GOST28147-89/CFB/NoPadding", provider);
        // A 5-byte IV is refused in CFB, which elsewhere accepts 8 bytes.
        e = assertThrows(InvalidAlgorithmParameterException.class, () -> cfb.init(Cipher.ENCRYPT_MODE, key,
                new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, new byte[5])));
        assertEquals("IV should be null or IV should have another length", e.getMessage());
        // A plain SecretKeySpec, not made by the provider, is refused even with the matching
        // algorithm name and a valid IV.
        assertThrows(InvalidKeyException.class, () -> cfb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "GOST28147-89"),
                new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, new byte[8])));
    }
}
