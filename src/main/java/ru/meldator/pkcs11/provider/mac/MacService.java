/*
 * Registers five Mac algorithms with the provider: three GOST R 34.11 HMACs and the MACs of the
 * GOST R 34.12-2015 Magma and Kuznyechik ciphers. Each name is bound to one PKCS#11 mechanism and
 * one OID. newService turns each definition into a MacServiceFactory, which creates the engine.
 */
package ru.meldator.pkcs11.provider.mac;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;

public final class MacService
	extends ServiceFactory
{
	public MacService()
	{
		defineService("HmacGOST3411-94")

			.withMechanism(MechanismType.CKM_GOSTR3411_HMAC)
				.withOid(GOSTObjectIdentifiers.id_HMACGostR3411_94);


		defineService("HmacGOST3411-2012-256")

			.withMechanism(MechanismType.CKM_GOSTR3411_12_256_HMAC)
				.withOid(TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256);


		defineService("HmacGOST3411-2012-512")

			.withMechanism(MechanismType.CKM_GOSTR3411_12_512_HMAC)
				.withOid(TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512);


		defineService("GOST3412-2015-MAGMA")

			.withMechanism(MechanismType.CKM_MAGMA_MAC)
				.withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma);


		defineService("GOST3412-2015-KUZNYECHIK")

			.withMechanism(MechanismType.CKM_KUZNECHIK_MAC)
				.withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik);
	}



	/**
	 * Gets the algorithm name, aliases and properties of one definition; all five algorithms get
	 * the same factory class.
	 */
	@Override
	protected final MechanismService newService(
		ViPNetPKCS11Provider	provider,
		String					algorithm,
		List<String>			aliases,
		Map<String, String>		properties
		)
	{
		return new MacServiceFactory(provider, algorithm, aliases, properties);
	}
}


/* eof */
