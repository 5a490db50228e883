/*
 * Builds the KeyFactory services for the PKCS#11 provider. The constructor defines one name per
 * supported algorithm: a generic PKCS11 name, the three GOST key-type algorithm names, and the OID
 * strings of several 2001 and 2012 parameter sets. newService turns a name into a
 * KeyFactoryService.
 */
package ru.meldator.pkcs11.provider.keyFactory;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.KeyType;

public final class KeyFactoryProvider extends ServiceFactory {

	public KeyFactoryProvider() {
		this.defineService("PKCS11");
		this.defineService(KeyType.GOSTR3410.getAlgName());
		// OIDs are passed in their toString form. When a name is not a key-type name,
		// KeyFactoryService resolves it with KeyType.findByAlgOId.
		this.defineService(GOSTObjectIdentifiers.id_GostR3410_2001.toString());
		this.defineService(KeyType.GOSTR3410_256.getAlgName());
		this.defineService(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet.toString());
		this.defineService(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet.toString());
		this.defineService(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet.toString());
		this.defineService(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet.toString());
		this.defineService(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet.toString());
		this.defineService(KeyType.GOSTR3410_512.getAlgName());
		this.defineService(TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA.toString());
		this.defineService(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA.toString());
		this.defineService(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetB.toString());
		this.defineService(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetC.toString());
	}

	@Override
	protected final MechanismService newService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases,
			Map<String, String> attributes) {
		// Every service built here produces a PKCS11KeyFactorySpi through KeyFactoryService.
		return new KeyFactoryService(provider, algorithm, aliases, attributes);
	}
}
