/*
 * Defines one service, named PKCS11, in its constructor; when the base factory later asks for the
 * service object, it gets a KeyStoreService built from the provider, name, aliases and attributes
 * passed in.
 */
package ru.meldator.pkcs11.provider.keyStore;

import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;

public final class KeyStoreServiceFactory extends ServiceFactory {

    public KeyStoreServiceFactory() {
        this.defineService("PKCS11");
    }

    @Override
    protected final MechanismService newService(ViPNetPKCS11Provider provider, String serviceName, List<String> aliases, Map<String, String> attributes) {
        return new KeyStoreService(provider, serviceName, aliases, attributes);
    }

}
