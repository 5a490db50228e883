/*
 * Registers seven asymmetric key-pair generation services: three GOST R 34.10 variants, RSA, DSA,
 * DH and ECDSA. Each binds a provider algorithm name to a PKCS#11 key-pair mechanism and an object
 * identifier. The GOST identifiers come from the project's constant classes and the rest are given
 * as dotted strings. newService returns a KeyPairGeneratorService for the algorithm, aliases and
 * attributes it receives.
 */
package ru.meldator.pkcs11.provider.keyPairGenerator;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;

public final class KeyPairGeneratorRegistry extends ServiceFactory {
	public KeyPairGeneratorRegistry() {
		defineService("GOST3410-2001")
				.withMechanism(MechanismType.CKM_GOSTR3410_KEY_PAIR_GEN)
				.withOid(GOSTObjectIdentifiers.id_GostR3410_2001);
		defineService("GOST3410-2012-256")
				.withMechanism(MechanismType.CKM_GOSTR3410_256_KEY_PAIR_GEN)
				.withOid(TK26ObjectIdentifiers.id_tc26_gost3410_12_256);
		defineService("GOST3410-2012-512")
				.withMechanism(MechanismType.CKM_GOSTR3410_512_KEY_PAIR_GEN)
				.withOid(TK26ObjectIdentifiers.id_tc26_gost3410_12_512);
		defineService("RSA")
				.withMechanism(MechanismType.CKM_RSA_PKCS_KEY_PAIR_GEN)
				.withOid("1.2.840.113549.1.1.1");
		defineService("DSA")
				.withMechanism(MechanismType.CKM_DSA_KEY_PAIR_GEN)
				.withOid("1.2.840.10040.4.1");
		defineService("DH")
				.withMechanism(MechanismType.CKM_DH_PKCS_KEY_PAIR_GEN)
				.withOid("1.2.840.113549.1.3.1");
		defineService("ECDSA")
				.withMechanism(MechanismType.CKM_EC_KEY_PAIR_GEN)
				.withOid("2.23.42.9.11.4.1.0");
	}

	/**
	 * Arguments pass through unchanged to the service constructor.
	 */
	@Override
	protected final MechanismService newService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases,
			Map<String, String> attrs) {
		return new KeyPairGeneratorService(provider, algorithm, aliases, attrs);
	}
}
