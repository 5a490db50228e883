/*
 * Tests the provider's secret key generators for GOST 28147-89 and both GOST R 34.12-2015 ciphers
 * on a token fixture. The first test makes a session key with a parameter set only, a Magma token
 * key with id, label and PIN set on PKCS11KeyGeneratorParameterSpec, and a Kuznyechik key with
 * null parameter set and PIN. The second checks that init refuses missing or mismatched
 * parameters, and that a wrong PIN fails only when generateKey runs, leaving no extra session
 * open.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3412.Gost3412ParamSet;
import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.exception.PinIncorrectException;
import ru.meldator.pkcs11.provider.keyGenerator.PKCS11KeyGeneratorParameterSpec;

class KeyGeneratorTest {

    @Test
    void sessionAndTokenKeysAreGenerated() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        KeyGenerator gost = KeyGenerator.getInstance("GOST28147-89", provider);
        // The one-argument spec gives only a parameter set, and the key made from it can be read
        // back as 32 RAW bytes.
        gost.init(new PKCS11KeyGeneratorParameterSpec(Gost28147ParamSet.CryptoPro_A));
        SecretKey sessionKey = gost.generateKey();
        assertEquals("GOST28147-89", sessionKey.getAlgorithm());
        assertEquals("RAW", sessionKey.getFormat());
        assertEquals(32, sessionKey.getEncoded().length);

        // Asked for by OID string, yet the key reports the GOST3412-2015-MAGMA name, so the OID
        // selects that generator.
        KeyGenerator magma = KeyGenerator.getInstance("1.2.643.7.1.1.5.1", provider);
        PKCS11KeyGeneratorParameterSpec spec =
                new PKCS11KeyGeneratorParameterSpec(Gost3412ParamSet.MAGMA, MechanismType.CKM_MAGMA_KEY_GEN, TokenFixture.PIN);
        // setToken(true) makes an id required, as the noId case below shows, so setId must come
        // before init.
        spec.setToken(true);
        spec.setEncrypt(true);
        spec.setId("magma".getBytes(StandardCharsets.US_ASCII));
        spec.setLabel("Ключ Magma");
        magma.init(spec);
        PKCS11SecretKey tokenKey = (PKCS11SecretKey) magma.generateKey();
        assertEquals("GOST3412-2015-MAGMA", tokenKey.getAlgorithm());
        assertEquals("Ключ Magma", tokenKey.getLabel());

        KeyGenerator kuznyechik = KeyGenerator.getInstance("GOST3412-2015-KUZNYECHIK", provider);
        // A null parameter set and a null PIN are accepted for a key that is not marked as a token
        // key.
        kuznyechik.init(new PKCS11KeyGeneratorParameterSpec(null, MechanismType.CKM_KUZNECHIK_KEY_GEN, null));
        assertEquals("GOST3412-2015-KUZNYECHIK", kuznyechik.generateKey().getAlgorithm());
    }

    @Test
    void generatorsRefuseMissingOrWrongParameters() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        KeyGenerator generator = KeyGenerator.getInstance("GOST3412-2015-MAGMA", provider);
        // generateKey before any init is an IllegalStateException, and init with a plain key size
        // is not supported.
        assertThrows(IllegalStateException.class, generator::generateKey);
        assertThrows(UnsupportedOperationException.class, () -> generator.init(256));
        assertThrows(InvalidAlgorithmParameterException.class, () -> generator.init(new AlgorithmParameterSpec() {}));
        // The Magma generator refuses a 28147-89 parameter set.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.init(new PKCS11KeyGeneratorParameterSpec(Gost28147ParamSet.CryptoPro_A)));
        PKCS11KeyGeneratorParameterSpec noId =
                new PKCS11KeyGeneratorParameterSpec(Gost3412ParamSet.MAGMA, MechanismType.CKM_MAGMA_KEY_GEN, TokenFixture.PIN);
        noId.setToken(true);
        noId.setLabel("no id");
        // The check runs in init, not in generateKey, and the message names the missing CKA_ID
        // attribute.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> generator.init(noId));
        assertTrue(e.getMessage().contains("CKA_ID"));

        PKCS11KeyGeneratorParameterSpec wrongPin =
                new PKCS11KeyGeneratorParameterSpec(Gost3412ParamSet.MAGMA, MechanismType.CKM_MAGMA_KEY_GEN, "00000000".toCharArray());
        // init accepts the wrong PIN; the failure comes only from generateKey.
        generator.init(wrongPin);
        int sessions = TokenFixture.sessions(provider);
        assertThrows(PinIncorrectException.class, generator::generateKey);
        // The session count is unchanged after the failure, so the failed attempt leaves no extra
        // session open.
        assertEquals(sessions, TokenFixture.sessions(provider));
    }
}
