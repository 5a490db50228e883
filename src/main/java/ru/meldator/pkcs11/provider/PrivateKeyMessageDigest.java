/*
 * A MessageDigest that passes every update, digest and reset to a PKCS11DigestSpi, which is bound
 * to the given session and a GOST R 34.11 mechanism. The algorithm name is chosen from that
 * mechanism. The given provider is written into the JDK MessageDigest private provider field by
 * reflection, so that getProvider reports it.
 */
package ru.meldator.pkcs11.provider;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.Provider;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.provider.digest.PKCS11DigestSpi;

@ExcludeObfuscation
class PrivateKeyMessageDigest extends MessageDigest {
    private PKCS11DigestSpi spi;

    PrivateKeyMessageDigest(Provider provider, MechanismType mechanismType, Session session) {
        // getAlgorithm runs before the superclass constructor, so a mechanism other than the three
        // GOST R 34.11 types fails with IllegalArgumentException before the object is built.
        super(getAlgorithm(mechanismType));
        spi = new PKCS11DigestSpi(new Mechanism(mechanismType), session);
        // Inject provider
        try {
            // If the reflective write fails, the exception is only printed. Hashing still works,
            // but getProvider keeps the null left by the MessageDigest(String) constructor.
            Field providerField = MessageDigest.class.getDeclaredField("provider");
            providerField.setAccessible(true);
            providerField.set(this, provider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void engineUpdate(byte input) {
        spi.engineUpdate(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        spi.engineUpdate(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        return spi.engineDigest();
    }

    @Override
    protected void engineReset() {
        spi.engineReset();
    }

    private static String getAlgorithm(MechanismType type) {
        // Each supported mechanism maps to the standard name that this digest reports through
        // getAlgorithm.
        if (type == MechanismType.CKM_GOSTR3411) {
            return "GOST3411-94";
        } else if (type == MechanismType.CKM_GOSTR3411_12_256) {
            return "GOST3411-2012-256";
        } else if (type == MechanismType.CKM_GOSTR3411_12_512) {
            return "GOST3411-2012-512";
        } else {
            throw new IllegalArgumentException("Unsupported mechanism type:" + type);
        }
    }
}
