/*
 * Passes a 32-byte raw key (bytes 0 to 31) through the provider's Kuznyechik SecretKeyFactory in
 * both directions. It then uses the result with the provider's Cipher and Mac, and checks that
 * specs other than SecretKeySpec are refused.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost3412.Gost3412CipherParameterSpec;
import ru.meldator.crypto.gost3412.Gost3412ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;

class SecretKeyFactoryTest {

    @Test
    void aRawKeyBecomesATokenKeyForCipherAndMac() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        byte[] value = new byte[32];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) i;
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("GOST3412-2015-KUZNYECHIK", provider);
        SecretKey key = factory.generateSecret(new SecretKeySpec(value, "GOST3412-2015-KUZNYECHIK"));
        assertTrue(key instanceof PKCS11SecretKey);
        assertEquals("GOST3412-2015-KUZNYECHIK", key.getAlgorithm());
        // getKeySpec gives back the raw value, so the token key's value can be read out.
        assertArrayEquals(value, ((SecretKeySpec) factory.getKeySpec(key, SecretKeySpec.class)).getEncoded());
        // A key the factory already produced comes back as the same instance; a plain
        // SecretKeySpec is converted instead.
        assertSame(key, factory.translateKey(key));
        SecretKey translated = factory.translateKey(new SecretKeySpec(value, "GOST3412-2015-KUZNYECHIK"));
        assertArrayEquals(value, translated.getEncoded());

        Cipher cipher = Cipher.getInstance("GOST3412-2015-KUZNYECHIK/ECB/NoPadding", provider);
        // ECB with NoPadding fits because the 32-byte value is exactly two 16-byte blocks.
        cipher.init(Cipher.ENCRYPT_MODE, key, new Gost3412CipherParameterSpec(Gost3412ParamSet.KUZNYECHIK, null));
        byte[] encrypted = cipher.doFinal(value);
        // Decrypting with the translated key undoes encryption with the first key, which shows
        // both keys hold the same value.
        cipher.init(Cipher.DECRYPT_MODE, translated, new Gost3412CipherParameterSpec(Gost3412ParamSet.KUZNYECHIK, null));
        assertArrayEquals(value, cipher.doFinal(encrypted));
        Mac mac = Mac.getInstance("GOST3412-2015-KUZNYECHIK", provider);
        mac.init(key);
        // The Kuznyechik MAC is 16 bytes, one cipher block.
        assertEquals(16, mac.doFinal(value).length);

        // An X.509 spec is refused both as input to generateSecret and as the requested output of
        // getKeySpec.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new X509EncodedKeySpec(value)));
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(key, X509EncodedKeySpec.class));
    }
}
