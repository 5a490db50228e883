/*
 * Registers one key agreement service, backed by the CKM_GOSTR3410_DERIVE mechanism, and turns its
 * definition into a KeyAgreementService when the provider asks for it.
 */
package ru.meldator.pkcs11.provider.keyAgreement;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;

public final class KeyAgreementProvider extends ServiceFactory {

    public KeyAgreementProvider() {
        // The name, mechanism and identifier are the only settings here; no extra algorithm names
        // are given.
        defineService("GOST3410-2001DH")
                .withMechanism(MechanismType.CKM_GOSTR3410_DERIVE)
                .withOid(GOSTObjectIdentifiers.id_GostR3410_2001DH);
    }

    @Override
    protected final MechanismService newService(
            ViPNetPKCS11Provider provider,
            String algorithm,
            List<String> aliases,
            Map<String, String> attributes) {
        return new KeyAgreementService(provider, algorithm, aliases, attributes);
    }
}
