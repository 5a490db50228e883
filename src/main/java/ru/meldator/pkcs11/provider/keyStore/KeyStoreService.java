/*
 * Registers the key store as a provider service of type KeyStore under the given name, aliases and
 * attributes, naming PKCS11KeyStoreSpi as its implementation. Each instance it creates is a
 * PKCS11KeyStoreSpi bound to the provider and the requested token; the mechanism and parameters
 * are ignored.
 */
package ru.meldator.pkcs11.provider.keyStore;

import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

public final class KeyStoreService extends MechanismService {

    KeyStoreService(ViPNetPKCS11Provider provider, String serviceName, List<String> aliases, Map<String, String> attributes) {
        super(provider, "KeyStore", serviceName, "ru.meldator.pkcs11.provider.keyStore.PKCS11KeyStoreSpi", aliases, attributes);
    }

    @Override
    protected final Object newInstance(Token token, Mechanism mechanism, Object params) throws PKCS11Exception {
        return new PKCS11KeyStoreSpi(this.provider, token);
    }
}
