/*
 * Describes one JCE Cipher service backed by PKCS11CipherSpi; given the token and the chosen
 * mechanism, newInstance builds a PKCS11CipherSpi from that mechanism's type and this service's
 * algorithm name, which later drives mode, padding and parameter handling.
 */
package ru.meldator.pkcs11.provider.cipher;

import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

final class CipherService extends MechanismService {

    CipherService(ViPNetPKCS11Provider provider, String algorithmName, List<String> aliases, Map<String, String> attributes) {
        super(provider, "Cipher", algorithmName, "ru.meldator.pkcs11.provider.cipher.PKCS11CipherSpi", aliases, attributes);
    }

    @Override
    protected final Object newInstance(Token token, Mechanism mechanism, Object parameter) throws PKCS11Exception {
        return new PKCS11CipherSpi(token, mechanism.getType(), getAlgorithm());
    }
}
