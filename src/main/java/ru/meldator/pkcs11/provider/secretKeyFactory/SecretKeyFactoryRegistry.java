package ru.meldator.pkcs11.provider.secretKeyFactory;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;

/**
 * Registers the secret key factories that put raw symmetric GOST keys on the token, under the
 * names, OIDs and key generation mechanisms of the key generators.
 */
public final class SecretKeyFactoryRegistry extends ServiceFactory {

	/**
	 * Each name must keep its key generation mechanism: PKCS11SecretKeyFactorySpi derives the key
	 * type from it, and any other mechanism would yield GOST28147 keys.
	 */
	public SecretKeyFactoryRegistry() {
		defineService("GOST28147-89")
				.withMechanism(MechanismType.CKM_GOST28147_KEY_GEN)
				.withOid(GOSTObjectIdentifiers.id_Gost28147_89);
		defineService("GOST3412-2015-MAGMA")
				.withMechanism(MechanismType.CKM_MAGMA_KEY_GEN)
				.withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma);
		defineService("GOST3412-2015-KUZNYECHIK")
				.withMechanism(MechanismType.CKM_KUZNECHIK_KEY_GEN)
				.withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik);
	}

	/**
	 * Every name defined above becomes a SecretKeyFactoryService.
	 */
	@Override
	protected final MechanismService newService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases,
			Map<String, String> attrs) {
		return new SecretKeyFactoryService(provider, algorithm, aliases, attrs);
	}
}
