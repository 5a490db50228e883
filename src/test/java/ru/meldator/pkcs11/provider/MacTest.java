/*
 * Checks the token provider's MAC services against BouncyCastle and against one published test
 * value. The mac helper turns a raw key into a token key through the provider's SecretKeyFactory.
 * It computes the MAC twice, once fed in two pieces and once in a single call after re-init, and
 * requires the results to match. expected computes the reference value with a BouncyCastle Mac
 * over the same KEY and DATA. The remaining tests check that doFinal and reset start a fresh
 * message, and that a plain SecretKeySpec or an IV parameter is refused.
 */
package ru.meldator.pkcs11.provider;

import static org.bouncycastle.util.encoders.Hex.decode;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.engines.GOST3412_2015Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;

class MacTest {

    /**
     * KEY is 32 bytes and DATA is 64 bytes (two 64-digit hex strings), so DATA spans four 16-byte
     * or eight 8-byte cipher blocks.
     */
    private static final byte[] KEY = decode("8899aabbccddeeff0011223344556677fedcba98765432100123456789abcdef");
    private static final byte[] DATA = decode("1122334455667700ffeeddccbbaa998800112233445566778899aabbcceeff0a"
            + "112233445566778899aabbcceeff0a002233445566778899aabbcceeff0a0011");

    private final ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();

    private byte[] mac(String algorithm, String keyAlgorithm, byte[] key) throws Exception {
        return mac(algorithm, keyAlgorithm, key, DATA);
    }

    private byte[] mac(String algorithm, String keyAlgorithm, byte[] key, byte[] data) throws Exception {
        SecretKey tokenKey = SecretKeyFactory.getInstance(keyAlgorithm, provider).generateSecret(new SecretKeySpec(key, keyAlgorithm));
        Mac mac = Mac.getInstance(algorithm, provider);
        mac.init(tokenKey);
        // Feeding one byte and then the rest exercises both update overloads; data must not be
        // empty, or data[0] throws.
        mac.update(data[0]);
        mac.update(data, 1, data.length - 1);
        byte[] first = mac.doFinal();
        assertEquals(mac.getMacLength(), first.length);
        // Re-init with the same key restarts the computation, so the one-shot doFinal(data) must
        // reproduce the split-input result.
        mac.init(tokenKey);
        assertArrayEquals(first, mac.doFinal(data));
        return first;
    }

    /**
     * Reference MAC: BouncyCastle keyed with KEY over all of DATA, written into an array of
     * getMacSize bytes.
     */
    private static byte[] expected(org.bouncycastle.crypto.Mac mac) {
        mac.init(new KeyParameter(KEY));
        mac.update(DATA, 0, DATA.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] hmac(Digest digest) {
        return expected(new HMac(digest));
    }

    @Test
    void everyMacEqualsBouncyCastleOrTheStandard() throws Exception {
        // The HMAC services take key objects from the GOST28147-89 factory, whatever their digest.
        assertArrayEquals(hmac(new GOST3411Digest()), mac("HmacGOST3411-94", "GOST28147-89", KEY));
        assertArrayEquals(hmac(new GOST3411_2012_256Digest()), mac("HmacGOST3411-2012-256", "GOST28147-89", KEY));
        // The 512-bit HMAC is requested by its OID string, and it must equal HMAC with the
        // 2012-512 digest.
        assertArrayEquals(hmac(new GOST3411_2012_512Digest()), mac("1.2.643.7.1.1.4.2", "GOST28147-89", KEY));
        // Kuznyechik's MAC must equal BouncyCastle's CMAC over the same block cipher.
        assertArrayEquals(expected(new CMac(new GOST3412_2015Engine())), mac("GOST3412-2015-KUZNYECHIK", "GOST3412-2015-KUZNYECHIK", KEY));
        // GOST R 34.13-2015, A.2.6: the Magma MAC of its example text begins 154e7210
        byte[] magma = mac("GOST3412-2015-MAGMA", "GOST3412-2015-MAGMA",
                decode("ffeeddccbbaa99887766554433221100f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff"),
                decode("92def06b3c130a59db54c704f8189d204a98fb2e67a8024c8912409b17b57e41"));
        // Only the first four bytes are compared, because the standard's quoted value is that
        // long.
        assertArrayEquals(decode("154e7210"), java.util.Arrays.copyOf(magma, 4));
    }

    private Mac hmac256() throws Exception {
        Mac mac = Mac.getInstance("HmacGOST3411-2012-256", provider);
        mac.init(SecretKeyFactory.getInstance("GOST28147-89", provider).generateSecret(new SecretKeySpec(KEY, "GOST28147-89")));
        return mac;
    }

    @Test
    void doFinalLeavesTheMacReadyForTheNextMessage() throws Exception {
        Mac mac = hmac256();
        // A five-byte zero message is finished first; the next doFinal must still give the
        // reference MAC of DATA alone.
        mac.doFinal(new byte[5]);
        assertArrayEquals(hmac(new GOST3411_2012_256Digest()), mac.doFinal(DATA));
    }

    @Test
    void resetDropsTheInputSoFar() throws Exception {
        Mac mac = hmac256();
        mac.update(new byte[100]);
        // reset must discard the 100 zero bytes fed just before, so only DATA counts.
        mac.reset();
        assertArrayEquals(hmac(new GOST3411_2012_256Digest()), mac.doFinal(DATA));
    }

    @Test
    void foreignKeysAndParametersAreRefused() throws Exception {
        Mac mac = Mac.getInstance("HmacGOST3411-2012-256", provider);
        // A raw SecretKeySpec that did not come from the provider's factory fails at init with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mac.init(new SecretKeySpec(KEY, "GOST28147-89")));
        SecretKey key = SecretKeyFactory.getInstance("GOST28147-89", provider).generateSecret(new SecretKeySpec(KEY, "GOST28147-89"));
        // Even a token key is refused when an IV is supplied, with
        // InvalidAlgorithmParameterException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new IvParameterSpec(new byte[8])));
    }
}
