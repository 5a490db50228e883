/*
 * Registers the message digest algorithms this provider offers, each backed by one token
 * mechanism. The constructor defines every service by a name, its mechanism, optional extra
 * algorithm names and an object identifier. newService then turns each definition into a
 * DigestService that the provider can look up.
 */
package ru.meldator.pkcs11.provider.digest;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;

public final class DigestProvider extends ServiceFactory {

	/**
	 * Called once for each defined service. The aliases and attributes reach the DigestService as
	 * given.
	 */
	@Override
	protected final MechanismService newService(
			ViPNetPKCS11Provider provider,
			String algorithm,
			List<String> aliases,
			Map<String, String> attributes) {
		return new DigestService(provider, algorithm, aliases, attributes);
	}

	public DigestProvider() {

		// Here withAlgorithms also takes the string form of a parameter set identifier, in
		// addition to a plain name.
		defineService("GOST3411-94")
				.withMechanism(MechanismType.CKM_GOSTR3411)
				.withAlgorithms("GOST3411-94-CryptoPro", GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet.toString())
				.withOid(GOSTObjectIdentifiers.id_GostR3411_94);

		defineService("GOST3411-2012-256")
				.withMechanism(MechanismType.CKM_GOSTR3411_12_256)
				.withOid(TK26ObjectIdentifiers.id_tc26_gost3411_12_256);

		defineService("GOST3411-2012-512")
				.withMechanism(MechanismType.CKM_GOSTR3411_12_512)
				.withOid(TK26ObjectIdentifiers.id_tc26_gost3411_12_512);

		defineService("MD2")
				.withMechanism(MechanismType.CKM_MD2)
				.withAlgorithms("MD-2")
				.withOid("1.3.14.7.2.2.1");

		defineService("MD5")
				.withMechanism(MechanismType.CKM_MD5)
				.withAlgorithms("MD-5")
				.withOid("1.2.840.113549.2.5");

		defineService("SHA1")
				.withMechanism(MechanismType.CKM_SHA_1)
				.withAlgorithms("SHA-1")
				.withOid("1.3.14.3.2.26");

		defineService("SHA-256")
				.withMechanism(MechanismType.CKM_SHA256)
				.withAlgorithms("SHA256")
				.withOid("2.16.840.1.101.3.4.2.1");

		defineService("SHA-384")
				.withMechanism(MechanismType.CKM_SHA384)
				.withAlgorithms("SHA384")
				.withOid("2.16.840.1.101.3.4.2.2");

		defineService("SHA-512")
				.withMechanism(MechanismType.CKM_SHA512)
				.withAlgorithms("SHA512")
				.withOid("2.16.840.1.101.3.4.2.3");

	}

}
